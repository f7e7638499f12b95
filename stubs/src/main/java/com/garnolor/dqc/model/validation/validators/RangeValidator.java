// Stand-in for the host platform's @Range check: a numeric value below the lower bound is an error.
package com.garnolor.dqc.model.validation.validators;

import com.garnolor.dqc.commons.annotations.Range;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IEvaluationResult;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.IValidator;
import com.garnolor.dqc.model.validation.PathContext;

import java.lang.annotation.Annotation;

/**
 * The value is evaluated through the context first (an expression property is checked by its
 * result); values that are not static, cannot be evaluated or are not numbers are not checked.
 */
public class RangeValidator implements IValidator {

    /** Message key; its arguments are the value and the lower bound. */
    public static final String MSG_TOO_LOW = "validator.range.tooLow";

    @Override
    public void validate(Annotation annotation, Object value, PropertyDescriptor pd, IValidationContext ctx,
            PathContext path) {
        if (value == null) {
            return;
        }
        IEvaluationResult result = ctx.evaluate(value, pd);
        if (result == null || result.isError() || !result.isStatic() || result.getValue() == null) {
            return;
        }
        Object v = result.getValue();
        Long number = null;
        if (v instanceof Number) {
            number = ((Number) v).longValue();
        } else if (v instanceof String) {
            try {
                number = Long.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return;
            }
        }
        long lower = ((Range) annotation).lowerBound();
        if (number != null && number.longValue() < lower) {
            ctx.addMessage(Severity.ERROR, MSG_TOO_LOW, new Object[] {v, lower}, path);
        }
    }
}
