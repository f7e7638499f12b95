// Stand-in for the host platform's validation context: messages about one element, its environment and its filters.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IModelValidateContext;
import com.garnolor.dqc.model.messages.INamedElement;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.filters.IValidationFilter;

import java.lang.annotation.Annotation;

public class ValidationContext implements IValidationContext {

    private final ModelMessages messages;
    private final INamedElement element;
    private final IModelValidateContext validateContext;
    private final IValidationFilter[] filters;

    /**
     * @param messages list the messages go to
     * @param element element the messages are about
     * @param validateContext environment of the validation (may be null)
     * @param filters properties and validators left out by {@link ValidationUtils}
     */
    public ValidationContext(ModelMessages messages, INamedElement element, IModelValidateContext validateContext,
            IValidationFilter... filters) {
        this.messages = messages;
        this.element = element;
        this.validateContext = validateContext;
        this.filters = filters == null ? new IValidationFilter[0] : filters.clone();
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] args, PathContext path) {
        messages.addMessage(new ModelMessage(element, severity, key, args, path));
    }

    @Override
    public ModelMessages getMessages() {
        return messages;
    }

    @Override
    public IModelValidateContext getValidateContext() {
        return validateContext;
    }

    /** This context, its validate context or its model context, whichever is of the type; else null. */
    @Override
    public <T> T getAdapter(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        if (validateContext != null) {
            if (clazz.isInstance(validateContext)) {
                return clazz.cast(validateContext);
            }
            IModelContext mc = validateContext.getModelContext();
            if (clazz.isInstance(mc)) {
                return clazz.cast(mc);
            }
        }
        return null;
    }

    /** Plain values evaluate to themselves and are static. */
    @Override
    public IEvaluationResult evaluate(Object value, PropertyDescriptor pd) {
        return new EvaluationResult(value, true);
    }

    boolean acceptProperty(Class<?> type) {
        for (IValidationFilter f : filters) {
            if (!f.acceptProperty(type)) {
                return false;
            }
        }
        return true;
    }

    boolean acceptValidator(Class<? extends Annotation> type) {
        for (IValidationFilter f : filters) {
            if (!f.acceptValidator(type)) {
                return false;
            }
        }
        return true;
    }
}
