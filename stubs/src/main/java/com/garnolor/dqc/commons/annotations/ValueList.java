// Stand-in for the host platform's @ValueList annotation: the property takes a value from a list given by a static method.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ValueList {
    String source();

    String validateMethod() default "";

    boolean caseInsensitive() default false;
}
