package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionState;

/**
 * Interface that can be used to be informed about task states within one execution.
 */
public interface IEwfTaskProcessorListener {
  /**
   * Called when task or compensation task state is changed.
   *
   * @param instanceId instance running based on the workflow
   * @param workflowId workflow ID
   * @param taskId identification of the task
   * @param newStatus new task status
   * @param throwable error related to the state change
   */
  public void taskStateChanged(String instanceId, String workflowId, final String taskId, EwfTaskStatus newStatus, Throwable throwable);

  /**
   * Called when processor starts, before it starts to do anything else.
   * Note this does not mean it's actually running, tasks might be waiting/queued for some time.
   */
  public void processorStarted(IEwfExecutionState executionContext);

  /**
   * Called when processor finishes and it will no longer do anything.
   */
  public void processorFinished(IEwfExecutionState executionContext);

  /**
   * Called when stop request was received and processing is going to be stopped. Processor will not start any new task.
   */
  public void stopInitiated();

  /**
   * Called after additional cleaning and preparation, and all running tasks have finished.
   */
  public void stopPerformed(IEwfExecutionState executionContext);
}
