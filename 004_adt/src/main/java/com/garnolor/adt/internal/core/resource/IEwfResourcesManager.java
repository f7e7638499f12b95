/*
 * Contract for a component that hands out resource units to queued task entries and reports on
 * them. initialize takes the configured resources, start comes before allocateRequest, and
 * disposeRequests drops every pending request made through one queue. The allocated and waiting
 * task maps group tasks by workflow instance id.
 */
package com.garnolor.adt.internal.core.resource;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceInfo;
import com.garnolor.adt.internal.core.resource.impl.EwfResourceStat;
import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.processor.bin.config.ResourceConfiguration;

public abstract interface IEwfResourcesManager
{
  public abstract void initialize(ResourceConfiguration[] resources);
  
  public abstract EwfResourceStat[] getResourceStats();
  
  public abstract MultiHashMap<String, IEwfTask> getAllocatedTaskMap();
  
  public abstract MultiHashMap<String, IEwfTask> getWaitingTaskMap();
  
  public abstract boolean containsResource(String resourceId);
  
  public abstract EwfResourceInfo getResourceInfo(String resourceId);
  
  public abstract void start();
  
  public abstract void stop();
  
  public abstract EwfTaskProcessor.ExecEntry allocateRequest(EwfTaskProcessor.ExecEntry entry, IEwfQueueDelegate delegate);
  
  public abstract void disposeRequests(IEwfQueueDelegate delegate);
}
