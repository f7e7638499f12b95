// Stand-in for the host platform's server component marker: category, start order and default enablement.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerComponent {

    ServerComponentCategory category();

    /** Components start in ascending order. */
    int order() default 0;

    boolean defaultEnabled() default false;
}
