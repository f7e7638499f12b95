/*
 * Prints the progress of a workflow execution to the console through a StdOutLogger. The monitor
 * registers itself as a planner listener on the given execution when it is constructed. It then
 * turns each processor event, task state change and link evaluation into one text line. It
 * deregisters itself after the processor finishes, fails or completes a stop.
 */
package com.garnolor.adt.tools;

import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;

/**
 * Console based implementation of {@link IEwfTaskPlannerListener}. Listens the progress of the processor's
 * work and prints messages to a console.
 */
public class EwfProgressConsoleMonitor implements IEwfTaskPlannerListener {
  /** Used to print messages */
  private StdOutLogger logger = new StdOutLogger();

  private IEwfExecution execution;

  /**
   * Registration happens here, so events can arrive as soon as the object exists. The execution is
   * kept so that the terminal callbacks can remove this listener again.
   */
  public EwfProgressConsoleMonitor(IEwfExecution exec) {
    execution = exec;
    exec.addPlannerListener(this);
  }
  
  /**
   * For example, task id "load" with message "RUNNING" is written as "Task 'load' : RUNNING".
   */
  private void write(String id,String message) {
    write("Task '" + id + "' : " + message);
  }

  private void write(String message) {
    logger.info(message);
  }

  @Override
  public void processorFinished(IEwfExecutionState state) {
    write("Processor has finished with state: " + state.getStatus());
    // Removing the listener after the final state means later events from this execution are no
    // longer printed by this monitor.
    execution.removePlannerListener(this);
  }

  @Override
  public void processorStarted(IEwfExecutionState state) {
    write("Processor started");    
  }

  /**
   * Only the exception message is printed, not its stack trace, and the listener is removed as in
   * the other terminal callbacks.
   */
  public void processorFailure(Exception e) {
    write("--- Processor failed due to runtime problem ---");
    write("Failure exception: " + e.getMessage());
    execution.removePlannerListener(this);
  }

  @Override
  public void stopPerformed(IEwfExecutionState state) {
    write("--- Stop done : processor stopped with status : " + state.getStatus() + "---");
    execution.removePlannerListener(this);
  }

  @Override
  public void stopInitiated() {
    write("--- Stop initiated ---");
  }

  @Override
  public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t) {
    switch (newState) {
      case FINISHED_FAILURE:
        // For this status the Throwable is dereferenced directly, so it must be non-null. The
        // stack trace goes to standard error through printStackTrace, not to the logger.
        write(taskId,"failed with exception: " + t.getMessage());
        t.printStackTrace();
        break;
      // Every other status is printed as the plain name of its enum constant.
      default:
        write(taskId,newState.name());
    }   
  }

  @Override
  public void linkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
    write("Link(" + sourceId + "->" + targetId + ") evaluated to " + evaluation.name());
  }


}
