// Stand-in for the host platform's annotation filter: the validators of the given annotations are not run.
package com.garnolor.dqc.model.validation.filters;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

public class AnnotationValidatorFilter implements IValidationFilter {

    private final List<Class<? extends Annotation>> skipped;

    @SafeVarargs
    public AnnotationValidatorFilter(Class<? extends Annotation>... skipped) {
        this.skipped = Arrays.asList(skipped.clone());
    }

    @Override
    public boolean acceptProperty(Class<?> propertyType) {
        return true;
    }

    @Override
    public boolean acceptValidator(Class<? extends Annotation> annotationType) {
        return !skipped.contains(annotationType);
    }
}
