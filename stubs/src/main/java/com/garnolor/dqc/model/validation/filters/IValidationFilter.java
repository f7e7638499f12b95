// Stand-in for the host platform's validation filter: leaves properties or annotation validators out of a validation walk.
package com.garnolor.dqc.model.validation.filters;

import java.lang.annotation.Annotation;

public interface IValidationFilter {

    /** False when a property of the given type is to be skipped entirely. */
    boolean acceptProperty(Class<?> propertyType);

    /** False when the validator of the given annotation is not to be run. */
    boolean acceptValidator(Class<? extends Annotation> annotationType);
}
