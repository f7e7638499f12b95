/*
 * Loads one workflow file, validates it and records the result as a state plus a list of messages.
 * The constructor builds the id from the source id and file name, then calls updateFromFile. That
 * method loads the workflow, wraps a new execution context in a validation context and runs the
 * model validator on it. A failure to load the file or build the context becomes one ERROR message
 * and the ERROR state. Otherwise the state depends on whether the validator reported anything
 * fatal.
 */
package com.garnolor.adt.model.workflow;

import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.EwfWorkflowLoader;
import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.internal.core.model.validation.EwfExecutionWorkflowModelValidator;
import com.garnolor.adt.internal.core.model.validation.EwfValidationContext;
import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.adt.internal.core.runtime.EwfExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.dqc.model.messages.MessageModelElement;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.PathContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class WorkflowEntry {
  private final File sourceFile;
  private final String id;
  private final String sourceId;

  private long timestampVal;
  private WorkflowState state;
  private IEwfExecutionWorkflow workflow;
  private IEwfValidationContext validationContext;

  public WorkflowEntry(File workflowDir, String sourceId, String name, IEwfEnvironment env) {
    this.id = EwfNamedSourceTools.composeWsName(sourceId, name);
    this.sourceId = sourceId;
    this.sourceFile = new File(workflowDir, name);

    this.timestampVal = 0;
    this.state = WorkflowState.UNKNOWN;

    updateFromFile(env);
  }

  /**
   * The execution context is built from the loaded workflow's config variables and final-state
   * condition, so any failure while loading or constructing it leaves no workflow the validator
   * could check.
   */
  private void updateFromFile(IEwfEnvironment envir) {
    try {
      workflow = EwfWorkflowLoader.load(sourceId, sourceFile, true);
      IEwfExecutionContext ctx = new EwfExecutionContext(null, id, envir, EwfWorkflowTools.populateConfigVariables(workflow), null, workflow.getFinalStateCondition());
      validationContext = new EwfValidationContext(ctx);
    } catch (Exception e) {
      validationContext = new EwfValidationContext(null);
      String problem = e.getMessage();
      // The cause's message is appended after a comma, for example "load failed, unexpected
      // token", so both levels end up in the single ERROR message.
      if (e.getCause() != null)
        problem += ", " + e.getCause().getMessage();

      validationContext.getMessages().addMessage(new ModelMessage(new MessageModelElement("init"), Severity.ERROR,
        "wf.validate.err.modelInit",
        new Object[]{problem}, (PathContext) null));

      // Returning here skips the model validator, which needs a successfully loaded workflow.
      state = WorkflowState.ERROR;
      return;
    }

    new EwfExecutionWorkflowModelValidator(workflow).validate(validationContext);
    // Only fatal messages lead to ERROR; an entry with warnings alone is still OK.
    if (validationContext.getMessages().isFatal())
      state = WorkflowState.ERROR;
    else
      state = WorkflowState.OK;
  }


  public IEwfExecutionWorkflow getWorkflow() {
    return workflow;
  }

  public Date getLastModified() {
    return new Date(timestampVal);
  }

  public WorkflowState getState() {
    return state;
  }

  public String getId() {
    return id;
  }

  /**
   * The canonical path resolves ".." and links; if that resolution throws, the plain absolute path
   * is returned instead.
   */
  public String getSourcePath() {
    try {
      return sourceFile.getCanonicalPath();
    } catch (IOException e) {
      return sourceFile.getAbsolutePath();
    }
  }

  public ModelMessages getMessages() {
    // With no validation context, callers get a new empty message list rather than null.
    if (validationContext != null)
      return validationContext.getMessages();
    else
      return new ModelMessages();
  }
}
