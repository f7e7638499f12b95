// Stand-in for the host platform's evaluation result: a value, or the error the evaluation raised.
package com.garnolor.dqc.model.validation;

public class EvaluationResult implements IEvaluationResult {

    private final Object value;
    private final Throwable error;
    private final boolean isStatic;

    public EvaluationResult(Object value, boolean isStatic) {
        this.value = value;
        this.error = null;
        this.isStatic = isStatic;
    }

    public EvaluationResult(Throwable error, boolean isStatic) {
        this.value = null;
        this.error = error;
        this.isStatic = isStatic;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public boolean isStatic() {
        return isStatic;
    }

    @Override
    public String toString() {
        return isError() ? "error: " + error : String.valueOf(value);
    }
}
