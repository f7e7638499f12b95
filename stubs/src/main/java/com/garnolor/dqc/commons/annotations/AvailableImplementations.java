// Stand-in for the host platform's @AvailableImplementations annotation: lists the classes that may be chosen for an interface- or abstract-typed property.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AvailableImplementations {
    Class<?>[] value();
}
