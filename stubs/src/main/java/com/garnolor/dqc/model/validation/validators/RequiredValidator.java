// Stand-in for the host platform's @Required check: a missing value or blank text is an error.
package com.garnolor.dqc.model.validation.validators;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.IValidator;
import com.garnolor.dqc.model.validation.PathContext;

import java.lang.annotation.Annotation;

public class RequiredValidator implements IValidator {

    /** Message key; its argument is the property path. */
    public static final String MSG_REQUIRED = "validator.required";

    @Override
    public void validate(Annotation annotation, Object value, PropertyDescriptor pd, IValidationContext ctx,
            PathContext path) {
        validate(value, ctx, path);
    }

    /** Adds an error when the value is null or a blank string. */
    public static void validate(Object value, IValidationContext ctx, PathContext path) {
        if (value == null || (value instanceof String && ((String) value).trim().length() == 0)) {
            ctx.addMessage(Severity.ERROR, MSG_REQUIRED, new Object[] {String.valueOf(path)}, path);
        }
    }
}
