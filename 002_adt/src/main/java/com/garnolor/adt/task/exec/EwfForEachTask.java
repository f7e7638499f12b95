/*
 * Configures a workflow task that runs another workflow once for each value produced by a
 * configurable iterator, either one run after another or in parallel. The annotated getters
 * describe the editable properties: the workflow id as a semi-expression, the iteration type,
 * break-on-error and the iterator. createInstance hands this configuration to
 * EwfForEachTaskInstance, which reads it once when it is constructed.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.task.iterators.ITaskIterator;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.TextHeight;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowId;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

@WorkflowTask(category = @WorkflowTaskCategory("wf.category.common"), largeIcon = "icons/ForEach.large.png", needsServer = false)
@DisplayName("wf.label.EwfForEachTask")
public class EwfForEachTask implements IEwfTaskExecutableConfig {

  /** Enum of iteration types. */
  public static enum IterationType { SERIAL, PARALLEL }

  private String workflowId;
  /**
   * PARALLEL takes effect only when the invocation service supports parallel runs; otherwise the
   * instance falls back to serial.
   */
  private IterationType iterationType;
  /**
   * When true, a failing child run ends a serial loop early, and in parallel mode it makes
   * still-deferred child runs be removed from the queue.
   */
  private boolean breakOnError;
  private ITaskIterator iterable;

  @Override
  public void validate(IValidationContext context, PathContext path) {
  }

  /**
   * Iteration type.
   */
  @Required
  @DisplayPriority(priority = 2)
  public IterationType getIterationType() {
    return iterationType;
  }
  public void setIterationType(IterationType iterationType) {
    this.iterationType = iterationType;
  }

  @DisplayPriority(priority = 20)
  public boolean isBreakOnError() {
    return breakOnError;
  }
  public void setBreakOnError(boolean breakOnError) {
    this.breakOnError = breakOnError;
  }

  /**
   * Workflow.
   */
  @Required
  @DisplayPriority(priority = 1)
  @WorkflowExpression(semiExpression = true)
  @TextHeight(2)
  @WorkflowId
  public String getWorkflowId() {
    return workflowId;
  }
  public void setWorkflowId(String wfId) {
    this.workflowId = wfId;
  }

  /**
   * Iterable.
   */
  @Required
  @DisplayPriority(priority = 3)
  public ITaskIterator getIterable() {
    return iterable;
  }

  public void setIterable(ITaskIterator parameters) {
    this.iterable = parameters;
  }


  @Override
  public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
    // Each call builds a new runtime instance bound to the given execution context.
    return new EwfForEachTaskInstance(ctx, this);
  }
}
