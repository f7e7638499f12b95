/*
 * Holds one workflow instance's pending task entries in a buffer sorted by task priority and hands
 * them out one at a time. push files each entry under its priority and wakes waiters; shift blocks
 * until an entry is present, takes one from the highest priority, and then asks the resource
 * manager to allocate it, which may block again. dispose stops the queue, drops its pending
 * resource requests and wakes every blocked shift.
 */
package com.garnolor.adt.internal.core.resource.impl;

import com.garnolor.adt.internal.core.resource.IEwfQueueDelegate;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.ISortedMultiMap;
import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;

import java.util.Collection;
import java.util.Comparator;

public class EwfQueueDelegate
  implements IEwfQueueDelegate
{
  /** Orders integers from highest to lowest. */
  public static final class IntegerDownComparator
    implements Comparator<Integer>
  {
    public static final IntegerDownComparator INSTANCE = new IntegerDownComparator();
    
    private IntegerDownComparator() {}
    
    public int compare(Integer o1, Integer o2)
    {
      return o2.intValue() - o1.intValue();
    }
  }
  
  private final ISortedMultiMap<Integer, EwfTaskProcessor.ExecEntry> entriesBuffer = new SortedSynchronizedMultiMap(IntegerDownComparator.INSTANCE);
  private final String instanceId;
  private final IEwfResourcesManager resManager;
  private volatile boolean running = false;
  
  public EwfQueueDelegate(String instanceId, IEwfResourcesManager rm)
  {
    this.resManager = rm;
    this.instanceId = instanceId;
  }
  
  public void start()
  {
    this.running = true;
  }
  
  public void dispose()
  {
    synchronized (this.entriesBuffer)
    {
      // Cleared under the buffer lock so a shift woken by the notifyAll below sees running false
      // and returns null instead of taking an entry.
      this.running = false;
      this.resManager.disposeRequests(this);
      this.entriesBuffer.clear();
      this.entriesBuffer.notifyAll();
    }
  }
  
  public EwfTaskProcessor.ExecEntry shift()
  {
    EwfTaskProcessor.ExecEntry ee;
    do
    {
      ee = null;
      synchronized (this.entriesBuffer)
      {
        if (!this.running) {
          return null;
        }
        if (this.entriesBuffer.isEmpty()) {
          try
          {
            this.entriesBuffer.wait();
          }
          catch (InterruptedException ex)
          {
            return null;
          }
        }
        // Checked again after waking, because notifyAll also comes from dispose and another shift
        // may have emptied the buffer; an empty buffer loops back to the running test.
        if (!this.entriesBuffer.isEmpty()) {
          ee = this.entriesBuffer.removeSomeHeadElement();
        }
      }
    } while (ee == null);
    // Called outside the buffer lock so a long wait for resources does not block push or dispose;
    // the result may be null when the manager drops the request.
    return this.resManager.allocateRequest(ee, this);
  }
  
  public void push(Collection<EwfTaskProcessor.ExecEntry> entries)
  {
    synchronized (this.entriesBuffer)
    {
      for (EwfTaskProcessor.ExecEntry ee : entries) {
        this.entriesBuffer.add(ee.getTask().getPriority(), ee);
      }
      this.entriesBuffer.notifyAll();
    }
  }
  
  public String getInstanceId()
  {
    return this.instanceId;
  }
}
