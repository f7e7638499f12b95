// Stand-in for the host platform's marker of a property holding a workflow expression (checked by a registered validator).
package com.garnolor.dqc.model.annotations;

import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WorkflowExpression {

    /** True for text with embedded ${...} expressions, false for a whole expression. */
    boolean semiExpression() default false;

    /** Unix-style detection of embedded expressions in a semi expression. */
    boolean unixStyle() default false;

    /** Expected type of a whole expression; ANY means no type check. */
    DataTypeEnum returnType() default DataTypeEnum.ANY;
}
