/*
 * Compiles workflow expressions and evaluates them against one execution context that serves as a
 * registry of services keyed by class. The constructor puts the variable support and a parameter
 * handler provider into that context, then builds the compiler from the same variable support.
 * Function instances created from this context read those services back with the same class key.
 * Each evaluate call binds the expression to the shared context and passes one record, the object
 * built by the variable support.
 */
package com.garnolor.adt.expression;

import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IParameterHandlerProvider;

public class EwfExpressionSupport implements IEwfExpressionSupport
{

    private IGeneralExpressionCompiler compiler;
    private SimpleExpressionExecutionContext expressionContext;
    private IEwfVariableSupport varSupport;

    public EwfExpressionSupport(IEwfVariableSupport varSupport)
    {
        // Checked first, so a missing variable support fails before any context or compiler is
        // built.
        AssertUtil.assertNotNull(varSupport, "no variable support");

        // The context must exist before the registerService calls below, because they write into
        // it.
        expressionContext = new SimpleExpressionExecutionContext();
        registerService(IEwfVariableSupport.class, varSupport);
        registerService(IParameterHandlerProvider.class, new EwfParameterHandlerProvider());

        this.varSupport = varSupport;

        compiler = EwfWorkflowTools.createExpressionCompiler(varSupport);
    }

    @Override
    public IGeneralExpression compile(String expression, RuntimeDataType dataType) throws ExpressionConfigException
    {
        // The runtime type is reduced to its enum form, which is what the compiler takes.
        return compiler.compileWithException(expression, dataType.toEnum());
    }

    @Override
    public IExpressionExecutionContext getExpressionExecutionContext()
    {
        return expressionContext;
    }

    @Override
    public <T> void registerService(Class<T> cls, T object)
    {
        // The second key is always null, and the function instances in this package look services
        // up with the same class and null pair.
        expressionContext.setAttribute(cls, null, object);
    }

    @Override
    public Object evaluate(IGeneralExpression expression)
    {
        // A new instance is bound to the context on every call.
        IGeneralExpression.IGeneralExpressionInstance gei = expression.createInstance(expressionContext);

        // The record array holds a single element built by the variable support, and no
        // per-evaluation data is supplied.
        return gei.evaluate(new IObject[]{varSupport.createEvalObject()}, IExpressionEvaluationContext.EMPTY);
    }

    @Override
    public IGeneralExpressionCompiler getCompiler()
    {
        return compiler;
    }
}
