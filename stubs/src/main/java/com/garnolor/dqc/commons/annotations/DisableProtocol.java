// Stand-in for the host platform's @DisableProtocol annotation: marks a path property whose value takes no protocol prefix.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DisableProtocol {
    boolean resource() default false;
}
