/*
 * Receives the events of a workflow run so they can be recorded: the run starting, task status
 * changes, link evaluations, a stop being requested and carried out, and the run finishing.
 * setExecution passes in the execution whose state an implementation may read. DUMMY_PERSISTER
 * implements every method as an empty body, so a run can report events without anything being
 * recorded.
 */
package com.garnolor.adt.model.persistence;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionState;

import java.util.Date;

public interface IWorkflowInstancePersister
{
  /**
   * Has no state and ignores every argument, including setExecution, so one shared instance can
   * serve any number of runs.
   */
  public static final IWorkflowInstancePersister DUMMY_PERSISTER = new IWorkflowInstancePersister()
  {
    @Override
    public void setExecution(IEwfExecution execution)
    {      
    }
    
    @Override
    public void handleTaskStateChanged(String id, EwfTaskStatus state, Throwable t)
    {
    }
    
    @Override
    public void handleProcessorFinished(IEwfExecutionState state, Date date)
    {
    }
    
    @Override
    public void handleProcessorStarted(IEwfExecutionState state, Date date)
    {
    }
    
    @Override
    public void handleStopPerformed(EwfExecutionStatus state)
    {
    }
    
    @Override
    public void handleStopInitiated()
    {
    }

    @Override
    public void handleLinkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation)
    {      
    }
  };
  
  public void setExecution(IEwfExecution execution);
  
  /**
   * t gives the failure cause; BaseWorkflowInstancePersister reads it only when state is
   * FINISHED_FAILURE.
   */
  public void handleTaskStateChanged(String id, EwfTaskStatus state, Throwable t);
  
  /**
   * In BaseWorkflowInstancePersister this call blocks until the final write has finished.
   */
  public void handleProcessorFinished(IEwfExecutionState state, Date date);
  
  public void handleProcessorStarted(IEwfExecutionState state, Date date);
  
  public void handleStopPerformed(EwfExecutionStatus state);
  
  public void handleStopInitiated();
  
  public void handleLinkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation);

}
