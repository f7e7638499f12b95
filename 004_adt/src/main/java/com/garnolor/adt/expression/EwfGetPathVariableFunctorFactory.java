/*
 * Provides the expression function ewfGetPathVariable, which takes one string name and returns a
 * string. The factory checks the argument count and wraps the argument expression in a functor.
 * Binding the functor to an execution context creates an instance that fetches the workflow
 * execution context registered under its class key. If no such context is registered, creation
 * fails. On each evaluation the name argument is evaluated for the current record. The
 * environment's path variables are then scanned in order, and the value of the first variable with
 * that name is returned, or null if none matches.
 */
package com.garnolor.adt.expression;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.expressions.internal.elements.functions.FunctorFactoryBase;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.elements.AbstractExpressionInstance;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionInstanceTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression.IGeneralExpressionInstance;
import com.garnolor.dqc.expressions.model.util.IGeneralFunctor;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;

/**
 * Implementation for function to get path variables of the environment inside ADT.
 */
public class EwfGetPathVariableFunctorFactory extends FunctorFactoryBase
{
    /**
     * Passed to the base class and used as the parameter of the argument count error.
     */
    public static final String FUNCTION_NAME = "ewfGetPathVariable";

    public EwfGetPathVariableFunctorFactory()
    {
        super(FUNCTION_NAME);

        // Declares a string result and a single string parameter.
        addSignature("string", "string name");
    }

    @Override
    public IGeneralFunctor createFunctor(IGeneralExpression[] args) throws ExpressionConfigException
    {
        // The count is enforced here as well. For example, ewfGetPathVariable("a", "b") arrives
        // with two arguments and fails with the invalidArgumentCount key and the function name.
        if (args.length != 1) {
            throw new ExpressionConfigException("wf.validate.expressions.invalidArgumentCount",
                    new Object[]{FUNCTION_NAME});
        }

        return new EwfGetPathVariable(args[0]);
    }

    private static class EwfGetPathVariable implements IGeneralFunctor
    {
        /**
         * The compiled argument, kept unevaluated until an instance exists.
         */
        private IGeneralExpression varNameExpr;

        public EwfGetPathVariable(IGeneralExpression varNameExpr)
        {
            this.varNameExpr = varNameExpr;
        }

        @Override
        public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx)
        {
            // The argument is bound to the same context, so any nested function sees the same
            // services.
            return new EwfGetPathVariableInstance(ctx, varNameExpr.createInstance(ctx));
        }

        @Override
        public RuntimeDataType getType()
        {
            // The result type is fixed to string, whatever the argument is.
            return RuntimeDataType.valueOf(DataTypeEnum.STRING);
        }

        @Override
        public IGeneralExpression optimize()
        {
            // Returning this means the lookup is never folded at compile time, even for a constant
            // name.
            return this;
        }

        @Override
        public void acceptVisitor(IExpressionTreeVisitor visitor)
        {
            // Only this node is reported to the visitor, not the argument subtree.
            visitor.visitPreorder(this);
            visitor.visitPostorder(this);
        }
    }

    private static class EwfGetPathVariableInstance extends AbstractExpressionInstance
    {
        private IGeneralExpressionInstance varNameExpr;

        private IEwfExecutionContext ctx;

        private EwfGetPathVariableInstance(IExpressionExecutionContext context, IGeneralExpressionInstance varNameExpr)
        {
            this.varNameExpr = varNameExpr;

            // The lookup happens at instance creation, so a context without this attribute fails
            // here rather than at evaluation.
            ctx = (IEwfExecutionContext) context.getAttribute(IEwfExecutionContext.class, null);

            AssertUtil.assertNotNull(ctx, "cannot locate context");
        }

        @Override
        public Object evaluate(IObject[] rec, IExpressionEvaluationContext evalContext)
        {
            String sVarName = (String) varNameExpr.evaluate(rec, evalContext);

            // Matching uses case-sensitive equals, and the first match wins when names repeat. A
            // null name never matches, so it yields null.
            for (PathVariable pathVariable : ctx.getEnvironment().getPathVariables()) {
                if (pathVariable.getName().equals(sVarName)) {
                    return pathVariable.getValue();
                }
            }

            // Reached when no path variable carries the name.
            return null;
        }

        @Override
        public void acceptVisitor(IExpressionInstanceTreeVisitor visitor)
        {
            visitor.visitPreorder(this);
            visitor.visitPostorder(this);
        }
    }
}
