// Stand-in for the host platform's validation context: collects messages, evaluates values, adapts to services.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.environment.IModelValidateContext;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {

    /** Adds a message about the context's element at the given property path (may be null). */
    void addMessage(Severity severity, String key, Object[] args, PathContext path);

    ModelMessages getMessages();

    /** Returns an object of the given type reachable from this context, or null. */
    <T> T getAdapter(Class<T> clazz);

    /** Evaluates a property value as it will be seen at run time. */
    IEvaluationResult evaluate(Object value, PropertyDescriptor pd);

    IModelValidateContext getValidateContext();
}
