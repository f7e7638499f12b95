/*
 * Resource manager with no limits: every resource id counts as present, every request is granted
 * at once, and the reporting methods return null. allocateRequest attaches a handle that reads its
 * instance id from the queue and releases nothing on dispose, so no units are ever counted or
 * tracked.
 */
package com.garnolor.adt.internal.core.resource.impl;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.resource.IEwfQueueDelegate;
import com.garnolor.adt.internal.core.resource.IEwfResourceHandle;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.processor.bin.config.ResourceConfiguration;

public class EwfDummyResourceManager
  implements IEwfResourcesManager
{
  private static class EwfDummyResourceHandle
    implements IEwfResourceHandle
  {
    private final EwfTaskProcessor.ExecEntry task;
    private final IEwfQueueDelegate queue;
    
    public EwfDummyResourceHandle(EwfTaskProcessor.ExecEntry task, IEwfQueueDelegate queue)
    {
      this.task = task;
      this.queue = queue;
    }
    
    public String getWorkflowInstanceId()
    {
      return this.queue.getInstanceId();
    }
    
    public IEwfTask getTask()
    {
      return this.task.getTask();
    }
    
    /**
     * Nothing to release, since no units were counted when this handle was made.
     */
    public void dispose() {}
  }
  
  /**
   * Returned for every resource id; the unit count is Integer.MAX_VALUE and the id and name are
   * null, so callers reading them must allow null.
   */
  public EwfResourceInfo DUMMY_RES_INFO = new EwfResourceInfo(null, null, 2147483647);
  
  public void initialize(ResourceConfiguration[] wrbs) {}
  
  public EwfResourceStat[] getResourceStats()
  {
    return null;
  }
  
  public MultiHashMap<String, IEwfTask> getAllocatedTaskMap()
  {
    return null;
  }
  
  public MultiHashMap<String, IEwfTask> getWaitingTaskMap()
  {
    return null;
  }
  
  public boolean containsResource(String id)
  {
    return true;
  }
  
  public EwfResourceInfo getResourceInfo(String id)
  {
    return this.DUMMY_RES_INFO;
  }
  
  public void start() {}
  
  public void stop() {}
  
  /**
   * Returns the same entry at once, never blocking and never returning null; the handle keeps the
   * queue so the workflow instance id can be read later.
   */
  public EwfTaskProcessor.ExecEntry allocateRequest(EwfTaskProcessor.ExecEntry task, IEwfQueueDelegate dispatcher)
  {
    task.setResourceHandle(new EwfDummyResourceHandle(task, dispatcher));
    return task;
  }
  
  public void disposeRequests(IEwfQueueDelegate delegate) {}
}
