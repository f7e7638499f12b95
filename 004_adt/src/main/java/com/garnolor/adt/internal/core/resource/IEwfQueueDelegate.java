/*
 * Contract for one workflow instance's task queue: entries are pushed in batches and taken one at
 * a time with shift, between start and dispose.
 */
package com.garnolor.adt.internal.core.resource;

import com.garnolor.adt.internal.core.runtime.EwfTaskProcessor;

import java.util.Collection;

public interface IEwfQueueDelegate
{
  public abstract void start();
  
  public abstract void dispose();
  
  public abstract EwfTaskProcessor.ExecEntry shift();
  
  public abstract void push(Collection<EwfTaskProcessor.ExecEntry> entries);
  
  public abstract String getInstanceId();
}
