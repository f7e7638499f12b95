/*
 * Grants resource units to task entries in priority order. allocateRequest files a request in the
 * priority-sorted requests map and blocks on that map's monitor; a background ResourceDispatcher
 * thread scans the map, asks AllocationManager whether each entry's demand fits, and attaches a
 * ResourceHandle to those that do. Disposing a handle returns its units and wakes the dispatcher
 * to retry waiting requests. start must run before any allocation, and stop ends the dispatcher
 * and releases every waiter with null.
 */
package com.garnolor.adt.internal.core.resource.impl;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.internal.core.resource.IEwfQueueDelegate;
import com.garnolor.adt.internal.core.resource.IEwfResourceHandle;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.ISortedMultiMap;
import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.processor.bin.config.ResourceConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EwfResourcesManager
  implements IEwfResourcesManager
{
  private ResourceDispatcher dispatcher = new ResourceDispatcher();
  /**
   * Pending requests keyed by task priority, highest first; its monitor guards every access and is
   * what allocateRequest waits on.
   */
  private ISortedMultiMap<Integer, EwfRequestInfo> requests = new SortedSynchronizedMultiMap(EwfQueueDelegate.IntegerDownComparator.INSTANCE);
  private Map<String, EwfResourceInfo> resInfoMap = new HashMap();
  private AllocationManager allocationManager = new AllocationManager();
  
  public void initialize(ResourceConfiguration[] resList)
  {
    // A null list leaves both maps empty, so containsResource is false for every id; a repeated id
    // keeps its last entry in both maps.
    if (resList != null)
    {
      this.allocationManager.setResources(resList);
      for (ResourceConfiguration wr : resList) {
        this.resInfoMap.put(wr.getId(), new EwfResourceInfo(wr.getId(), wr.getName(), wr.getUnits()));
      }
    }
  }
  
  public boolean containsResource(String id)
  {
    return this.resInfoMap.containsKey(id);
  }
  
  public void start()
  {
    // Must run before allocateRequest, which throws while the dispatcher is not dispatching; the
    // flag is set here, not in the new thread, so that no allocation comes before it.
    this.dispatcher.dispatching = true;
    Thread t = new Thread(this.dispatcher, "resource management dispatcher");
    t.start();
  }
  
  public void stop()
  {
    this.dispatcher.stop();
  }
  
  public void awake()
  {
    this.dispatcher.awake();
  }
  
  /**
   * Blocks until the dispatcher attaches a handle, then returns the same entry; returns null if
   * the request is disposed, the dispatcher stops, or the thread is interrupted.
   */
  public EwfTaskProcessor.ExecEntry allocateRequest(EwfTaskProcessor.ExecEntry task, IEwfQueueDelegate dispatcher)
  {
    if (!this.dispatcher.dispatching) {
      throw new IllegalStateException("Cannot allocate request, dispatcher is not running");
    }
    synchronized (this.requests)
    {
      EwfRequestInfo info = new EwfRequestInfo(task, dispatcher);
      
      this.requests.add(Integer.valueOf(task.getTask().getPriority()), info);
      
      // The dispatcher cannot scan until wait below releases the requests lock, so the request
      // just added is seen on that scan.
      this.dispatcher.awake();
      // Looped because notifyAll on requests wakes every waiter whenever any request is granted or
      // disposed.
      while (task.getResourceHandle() == null)
      {
        if ((info.disposed) || (!this.dispatcher.dispatching)) {
          return null;
        }
        try
        {
          this.requests.wait();
        }
        catch (InterruptedException ex)
        {
          // Removed so it is never granted later; if the dispatcher granted it just before the
          // interrupt, disposing the handle returns its units.
          this.requests.removeElement(Integer.valueOf(task.getTask().getPriority()), info);
          if (task.getResourceHandle() != null) {
            task.getResourceHandle().dispose();
          }
          return null;
        }
      }
      return task;
    }
  }
  
  /**
   * Marks each pending request of the queue disposed so its blocked allocateRequest returns null;
   * removal follows the scan so the map is not changed while iterated.
   */
  public void disposeRequests(IEwfQueueDelegate dispatcher)
  {
    synchronized (this.requests)
    {
      List<EwfRequestInfo> toRemove = new ArrayList<>();
      for (Iterator<Map.Entry<Integer, EwfRequestInfo>> it = this.requests.iterator(); it.hasNext();)
      {
        Map.Entry<Integer, EwfRequestInfo> entry = it.next();
        if (entry.getValue().queue == dispatcher) {
          entry.getValue().dispose();
          toRemove.add(entry.getValue());
        }
      }
      for (EwfRequestInfo ri : toRemove) {
        this.requests.removeElement(Integer.valueOf(ri.request.getTask().getPriority()), ri);
      }
      this.requests.notifyAll();
    }
  }
  
  /**
   * Runs on its own thread: each pass tries every pending request, then sleeps until awake is
   * called.
   */
  private class ResourceDispatcher
    implements Runnable
  {
    private boolean dispatching = false;
    /**
     * Remembers an awake call made during a scan, so the following wait returns at once and the
     * wakeup is not lost.
     */
    private volatile boolean recheck = false;
    
    public void run()
    {
      while (this.dispatching) {
        synchronized (EwfResourcesManager.this.requests)
        {
          if (!EwfResourcesManager.this.requests.isEmpty())
          {
            List<EwfResourcesManager.EwfRequestInfo> toRemove = new ArrayList();
            // A lower-priority request can be granted while a higher one does not fit: with 5
            // units and 3 in use, a priority-9 request for 4 waits while a priority-2 request for
            // 2 is granted.
            for (Iterator<Map.Entry<Integer, EwfResourcesManager.EwfRequestInfo>> it = EwfResourcesManager.this.requests.iterator(); it.hasNext();)
            {
              Map.Entry<Integer, EwfResourcesManager.EwfRequestInfo> entry = it.next();
              
              EwfResourcesManager.EwfRequestInfo ri = entry.getValue();
              
              IEwfResourceHandle handle = EwfResourcesManager.this.allocationManager.allocate(ri.request, ri.queue);
              if (handle != null)
              {
                // Setting the handle is what ends the requester's wait loop in allocateRequest.
                ri.request.setResourceHandle(handle);
                
                toRemove.add(ri);
              }
            }
            if (!toRemove.isEmpty())
            {
              for (EwfResourcesManager.EwfRequestInfo ri : toRemove) {
                EwfResourcesManager.this.requests.removeElement(Integer.valueOf(ri.request.getTask().getPriority()), ri);
              }
              EwfResourcesManager.this.requests.notifyAll();
            }
          }
        }
        synchronized (this)
        {
          while (!this.recheck) {
            try
            {
              wait();
            }
            catch (InterruptedException ex)
            {
              this.dispatching = false;
            }
          }
          // Reset so only a later awake triggers another pass.
          this.recheck = false;
        }
      }
      // Wakes remaining requesters so they see dispatching false and return null.
      synchronized (EwfResourcesManager.this.requests)
      {
        EwfResourcesManager.this.requests.notifyAll();
      }
    }
    
    public void stop()
    {
      this.dispatching = false;
      // Needed so a dispatcher sleeping between scans leaves its wait and sees the cleared flag.
      awake();
    }
    
    public synchronized void awake()
    {
      this.recheck = true;
      notifyAll();
    }
  }
  
  private static final class EwfRequestInfo
  {
    private EwfTaskProcessor.ExecEntry request;
    private IEwfQueueDelegate queue;
    private boolean disposed = false;
    
    private EwfRequestInfo(EwfTaskProcessor.ExecEntry task, IEwfQueueDelegate dispatcher)
    {
      this.request = task;
      this.queue = dispatcher;
    }
    
    private void dispose()
    {
      this.disposed = true;
    }
  }
  
  /**
   * Tracks units in use per resource and the demand each live handle holds; its methods lock on
   * itself and allocate runs while the dispatcher holds the requests lock.
   */
  private final class AllocationManager
  {
    private Map<String, EwfResourcesManager.ResourceAllocation> allocationMap = new HashMap();
    /**
     * Demand stored per handle so dispose returns exactly the units taken; a handle granted with
     * null demand maps to null.
     */
    private Map<IEwfResourceHandle, Map<String, Integer>> handles = new HashMap();
    
    public void setResources(ResourceConfiguration[] wrbList)
    {
      if ((wrbList == null) || (wrbList.length == 0)) {
        return;
      }
      for (ResourceConfiguration wrb : wrbList) {
        this.allocationMap.put(wrb.getId(), new EwfResourcesManager.ResourceAllocation(Integer.valueOf(wrb.getUnits())));
      }
    }
    
    public synchronized IEwfResourceHandle allocate(EwfTaskProcessor.ExecEntry ee, IEwfQueueDelegate queue)
    {
      Map<String, Integer> resRequest = ee.getResourcesDemand();
      if (resRequest != null)
      {
        // Every resource is checked before any is taken, so a request is granted whole or not at
        // all: demand {A:2, B:3} with 2 free A and 1 free B fails on B and leaves A untouched.
        for (Map.Entry<String, Integer> entry : resRequest.entrySet())
        {
          EwfResourcesManager.ResourceAllocation ai = this.allocationMap.get(entry.getKey());
          if (!ai.canAllocate(entry.getValue().intValue())) {
            return null;
          }
        }
        for (Map.Entry<String, Integer> entry : resRequest.entrySet())
        {
          EwfResourcesManager.ResourceAllocation ai = this.allocationMap.get(entry.getKey());
          ai.allocate(entry.getValue().intValue());
        }
      }
      IEwfResourceHandle rh = new EwfResourcesManager.ResourceHandle(this, EwfResourcesManager.this.dispatcher, ee, queue);
      this.handles.put(rh, resRequest);
      return rh;
    }
    
    public synchronized void dispose(IEwfResourceHandle handle)
    {
      // Removing first means a second dispose of the same handle finds nothing and frees no units.
      Map<String, Integer> allocated = this.handles.remove(handle);
      if (allocated != null) {
        for (Map.Entry<String, Integer> entry : allocated.entrySet())
        {
          EwfResourcesManager.ResourceAllocation ai = this.allocationMap.get(entry.getKey());
          ai.free(entry.getValue().intValue());
        }
      }
    }
    
    public synchronized int getAllocated(String resourceId)
    {
      EwfResourcesManager.ResourceAllocation ai = this.allocationMap.get(resourceId);
      if (ai == null) {
        // -1 marks an id with no allocation entry; getResourceStats passes it on as units used.
        return -1;
      }
      return ai.getAllocated();
    }
    
    public synchronized IEwfResourceHandle[] getAllocatedHandles()
    {
      Set<IEwfResourceHandle> sHandles = this.handles.keySet();
      return sHandles.toArray(new IEwfResourceHandle[sHandles.size()]);
    }
  }
  
  /**
   * Unit counter for one resource; a max of 0 means no limit.
   */
  private static final class ResourceAllocation
  {
    private int allocated = 0;
    private int max;
    
    private ResourceAllocation(int max)
    {
      this.max = max;
    }
    
    public boolean canAllocate(int amount)
    {
      // Example: max 10 with 7 allocated accepts 3, since 10 <= 10, and rejects 4.
      return (this.max == 0) || (this.allocated + amount <= this.max);
    }
    
    public void allocate(int amount)
    {
      AssertUtil.assertTrue(canAllocate(amount), "invalid allocation request, allocation too big");
      this.allocated += amount;
    }
    
    public void free(int amount)
    {
      AssertUtil.assertTrue(amount <= this.allocated, "invalid deallocation request, deallocation too big");
      this.allocated -= amount;
    }
    
    public int getAllocated()
    {
      return this.allocated;
    }
  }
  
  /**
   * Builds one stat per configured resource in HashMap order; each count is read under a separate
   * lock, so counts of different resources may come from different moments.
   */
  public EwfResourceStat[] getResourceStats()
  {
    List<EwfResourceStat> stats = new ArrayList();
    for (Map.Entry<String, EwfResourceInfo> entry : this.resInfoMap.entrySet()) {
      stats.add(new EwfResourceStat(entry.getValue(), this.allocationManager.getAllocated(entry.getKey())));
    }
    return stats.toArray(new EwfResourceStat[stats.size()]);
  }
  
  public EwfResourceInfo getResourceInfo(String id)
  {
    return this.resInfoMap.get(id);
  }
  
  public MultiHashMap<String, IEwfTask> getAllocatedTaskMap()
  {
    MultiHashMap<String, IEwfTask> map = new MultiHashMap();
    // Handles are copied to an array under the allocation manager lock, so the map is built
    // without holding it.
    IEwfResourceHandle[] handles = this.allocationManager.getAllocatedHandles();
    if ((handles != null) && (handles.length > 0)) {
      for (IEwfResourceHandle handle : handles) {
        map.put(handle.getWorkflowInstanceId(), handle.getTask());
      }
    }
    return map;
  }
  
  public MultiHashMap<String, IEwfTask> getWaitingTaskMap()
  {
    MultiHashMap<String, IEwfTask> map = new MultiHashMap();
    // Held while iterating so neither the dispatcher nor a new request changes the map mid-scan.
    synchronized (this.requests)
    {
      for (Iterator<Map.Entry<Integer, EwfRequestInfo>> nextRequestIterator = this.requests.iterator(); nextRequestIterator.hasNext();)
      {
        Map.Entry<Integer, EwfRequestInfo> entry = nextRequestIterator.next();
        map.put(entry.getValue().queue.getInstanceId(), entry.getValue().request.getTask());
      }
    }
    return map;
  }
  
  /**
   * Made only by AllocationManager.allocate, which stores this handle as the key for the granted
   * demand.
   */
  public static class ResourceHandle
    implements IEwfResourceHandle
  {
    private EwfTaskProcessor.ExecEntry entry = null;
    private IEwfQueueDelegate queue = null;
    private EwfResourcesManager.AllocationManager manager = null;
    private EwfResourcesManager.ResourceDispatcher dispatcher;
    
    private ResourceHandle(EwfResourcesManager.AllocationManager manager, EwfResourcesManager.ResourceDispatcher dispatcher, EwfTaskProcessor.ExecEntry entry, IEwfQueueDelegate queue)
    {
      this.manager = manager;
      this.dispatcher = dispatcher;
      this.entry = entry;
      this.queue = queue;
    }
    
    public IEwfTask getTask()
    {
      return this.entry.getTask();
    }
    
    public IEwfQueueDelegate getQueue()
    {
      return this.queue;
    }
    
    public String getWorkflowInstanceId()
    {
      return this.queue.getInstanceId();
    }
    
    /**
     * Returns the units first and then wakes the dispatcher, so waiting requests are tried again
     * against the freed units.
     */
    public void dispose()
    {
      this.manager.dispose(this);
      this.dispatcher.awake();
    }
  }
}
