// Stand-in for the host platform's compiled expression: typed at compile time, evaluated through instances.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.data.IObject;

public interface IGeneralExpression {

    /** Creates an evaluable instance bound to the given execution context. */
    IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx);

    /** Result type, known at compile time. */
    RuntimeDataType getType();

    IGeneralExpression optimize();

    void acceptVisitor(IExpressionTreeVisitor visitor);

    /** An expression bound to an execution context. */
    interface IGeneralExpressionInstance {

        /**
         * Evaluates the expression over the given records (index = source order).
         *
         * @param evalContext may be null
         */
        Object evaluate(IObject[] rec, IExpressionEvaluationContext evalContext);

        void acceptVisitor(IExpressionInstanceTreeVisitor visitor);
    }
}
