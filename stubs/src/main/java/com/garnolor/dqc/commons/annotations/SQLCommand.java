// Stand-in for the host platform's @SQLCommand annotation: marks a property holding an SQL command run on the named data source.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SQLCommand {
    String sourceName() default "";
}
