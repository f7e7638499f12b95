// Stand-in for the host platform's workflow task marker: names a task configuration class, its icon and category.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WorkflowTask {

    String largeIcon() default "";

    WorkflowTaskCategory category();

    /** True when the task can only run inside the workflow server. */
    boolean needsServer() default false;
}
