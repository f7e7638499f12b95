// Stand-in for the host platform's @Regex annotation: marks a property holding a regular expression.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Regex {
    String forcePartialMatch() default "";

    String forceIgnoreCase() default "";
}
