/*
 * Handle to the resources granted to one task; dispose releases them.
 */
package com.garnolor.adt.internal.core.resource;

import com.garnolor.adt.core.IEwfTask;

public interface IEwfResourceHandle
{
  public abstract String getWorkflowInstanceId();
  
  public abstract IEwfTask getTask();
  
  public abstract void dispose();
}
