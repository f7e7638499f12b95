// Stand-in for the host platform's workflow task category: the message key of the category.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkflowTaskCategory {

    String value();
}
