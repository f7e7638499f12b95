// Stand-in for the host platform's per-evaluation context of expressions (nothing in it is used here).
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionEvaluationContext {

    IExpressionEvaluationContext EMPTY = new IExpressionEvaluationContext() {
    };
}
