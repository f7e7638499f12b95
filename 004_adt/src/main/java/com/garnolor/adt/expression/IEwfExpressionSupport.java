package com.garnolor.adt.expression;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

/**
 * Expression compiler and execution context for expressions inside workflows
 */
public interface IEwfExpressionSupport {
    /**
     * Compile given expression with given return data type
     */
    IGeneralExpression compile(String expression, RuntimeDataType dataType)
            throws ExpressionConfigException;

    /**
     * Get expression execution context
     */
    IExpressionExecutionContext getExpressionExecutionContext();

    /**
     * Get background expression compiler
     */
    IGeneralExpressionCompiler getCompiler();

    /**
     * Evaluate some expression in initial workflow context
     */
    Object evaluate(IGeneralExpression expression);

    /**
     * Register custom service into execution context for expressions.
     */
    <T> void registerService(Class<T> cls, T object);
}
