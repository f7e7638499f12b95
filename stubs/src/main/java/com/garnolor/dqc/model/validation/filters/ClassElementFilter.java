// Stand-in for the host platform's class filter: skips properties whose type is one of the given classes (or a subtype).
package com.garnolor.dqc.model.validation.filters;

import java.lang.annotation.Annotation;

public class ClassElementFilter implements IValidationFilter {

    private final Class<?>[] badClasses;

    public ClassElementFilter(Class<?>... badClasses) {
        this.badClasses = badClasses == null ? new Class<?>[0] : badClasses.clone();
    }

    @Override
    public boolean acceptProperty(Class<?> propertyType) {
        for (Class<?> bad : badClasses) {
            if (bad.isAssignableFrom(propertyType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean acceptValidator(Class<? extends Annotation> annotationType) {
        return true;
    }
}
