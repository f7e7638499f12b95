// Stand-in for the host platform's evaluation result: the value of a property as evaluated during validation.
package com.garnolor.dqc.model.validation;

public interface IEvaluationResult {

    /** The evaluated value (null when the evaluation failed). */
    Object getValue();

    /** True when the evaluation failed. */
    boolean isError();

    /** True when the value does not depend on anything known only at run time. */
    boolean isStatic();
}
