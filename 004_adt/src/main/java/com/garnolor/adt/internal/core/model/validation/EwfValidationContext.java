/*
 * Validation context for the workflow model that gives each instance its own message list and
 * sends service lookups to the execution context it was built with; that execution context also
 * backs the model context passed to the parent.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultModelValidateContext;
import com.garnolor.dqc.model.messages.ModelMessages;

public class EwfValidationContext extends DefaultModelValidateContext implements IEwfValidationContext {

  /**
   * Created fresh per instance; WorkflowValidationContext hands this list to its parent, so its
   * messages collect here.
   */
  private final ModelMessages messages = new ModelMessages();
  private final IEwfExecutionContext execContext;

  public EwfValidationContext(IEwfExecutionContext execContext) {
    super(new EwfModelContext(execContext));
    this.execContext = execContext;
  }
  @Override
  public ModelMessages getMessages() {
    return messages;
  }
  @Override
  public <T> T getService(Class<T> interfaceClass) {
    return execContext.getService(interfaceClass);
  }

}
