/*
 * Combines service lookup with model validation and exposes the message list that workflow
 * validation contexts write into.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.core.IEwfServicesProvider;
import com.garnolor.dqc.model.environment.IModelValidateContext;
import com.garnolor.dqc.model.messages.ModelMessages;

public interface IEwfValidationContext extends IEwfServicesProvider, IModelValidateContext {

  public ModelMessages getMessages();

}
