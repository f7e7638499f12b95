// Stand-in for the host platform's @HadoopCluster annotation: marks a property holding the name of a Hadoop cluster resource.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface HadoopCluster {
    boolean supportsRestApi() default false;
}
