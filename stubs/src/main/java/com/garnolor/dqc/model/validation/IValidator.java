// Stand-in for the host platform's annotation validator: checks one property carrying the annotation it is registered for.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;

import java.lang.annotation.Annotation;

public interface IValidator {

    void validate(Annotation annotation, Object value, PropertyDescriptor pd, IValidationContext ctx, PathContext path);
}
