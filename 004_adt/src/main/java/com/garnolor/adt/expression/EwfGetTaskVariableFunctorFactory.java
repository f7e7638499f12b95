/*
 * Provides the expression function ewfGetTaskVariable(stepId, name), which returns a task variable
 * as a string. The factory checks that there are exactly two arguments and keeps both expressions
 * in a functor. Binding the functor to a context creates an instance that looks up the variable
 * support registered under its class key; EwfExpressionSupport registers that support in its
 * constructor. On evaluation the step and the name are evaluated for the current record in that
 * order. The pair is passed to the variable support, and any value found is turned into a string.
 */
package com.garnolor.adt.expression;

import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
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

/**
 * Implementation for function to get task variable in ADT. Signature for the
 * function is <pre>ewfGetTaskVariable(stepId,name)</pre>
 * 
 */
public class EwfGetTaskVariableFunctorFactory extends FunctorFactoryBase
{
    /**
     * Passed to the base class and used as the parameter of the argument count error.
     */
    public static final String FUNCTION_NAME = "ewfGetTaskVariable";

    public EwfGetTaskVariableFunctorFactory()
    {
        super(FUNCTION_NAME);

        // Declares a string result and two string parameters, the step first and the name second.
        addSignature("string", "string stepId, string name");
    }

    @Override
    public IGeneralFunctor createFunctor(IGeneralExpression[] args) throws ExpressionConfigException
    {
        // For example, ewfGetTaskVariable("s1") has one argument and fails with the
        // invalidArgumentCount key.
        if (args.length != 2) {
            throw new ExpressionConfigException("wf.validate.expressions.invalidArgumentCount",
                    new Object[]{FUNCTION_NAME});
        }

        // Argument order matters: the first argument is the step and the second is the variable
        // name.
        return new EwfGetStepVariable(args[0], args[1]);
    }

    private static class EwfGetStepVariable implements IGeneralFunctor
    {
        private IGeneralExpression stepNameExpr;
        private IGeneralExpression varNameExpr;

        public EwfGetStepVariable(IGeneralExpression stepNameExpr, IGeneralExpression varNameExpr)
        {
            this.stepNameExpr = stepNameExpr;
            this.varNameExpr = varNameExpr;
        }

        @Override
        public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx)
        {
            // Both arguments are bound to the same context as this function.
            return new EwfGetStepVariableInstance(ctx, stepNameExpr.createInstance(ctx), varNameExpr.createInstance(ctx));
        }

        @Override
        public RuntimeDataType getType()
        {
            // The result type is fixed to string because the value is converted with
            // getStringValue.
            return RuntimeDataType.valueOf(DataTypeEnum.STRING);
        }

        @Override
        public IGeneralExpression optimize()
        {
            // No folding, so the variable is read at every evaluation.
            return this;
        }

        @Override
        public void acceptVisitor(IExpressionTreeVisitor visitor)
        {
            // Only this node is reported to the visitor, not the two argument subtrees.
            visitor.visitPreorder(this);
            visitor.visitPostorder(this);
        }
    }

    private static class EwfGetStepVariableInstance extends AbstractExpressionInstance
    {
        private IGeneralExpressionInstance stepNameExpr;
        private IGeneralExpressionInstance varNameExpr;

        private IEwfVariableSupport support;

        private EwfGetStepVariableInstance(IExpressionExecutionContext context, IGeneralExpressionInstance stepNameExpr, IGeneralExpressionInstance varNameExpr)
        {
            this.stepNameExpr = stepNameExpr;
            this.varNameExpr = varNameExpr;

            support = (IEwfVariableSupport) context.getAttribute(IEwfVariableSupport.class, null);

            // A context without registered variable support fails at instance creation.
            AssertUtil.assertNotNull(support, "cannot locate variable support");
        }

        @Override
        public Object evaluate(IObject[] rec, IExpressionEvaluationContext evalContext)
        {
            // The step is evaluated before the name, for the same record and evaluation context.
            String sStepName = (String) stepNameExpr.evaluate(rec, evalContext);
            String sVarName = (String) varNameExpr.evaluate(rec, evalContext);

            VarValue varValue = support.getTaskVariable(sStepName, sVarName);

            // A missing variable gives null rather than an exception. The conversion is called
            // with a null argument.
            return varValue == null ? null : varValue.getStringValue(null);
        }

        @Override
        public void acceptVisitor(IExpressionInstanceTreeVisitor visitor)
        {
            visitor.visitPreorder(this);
            visitor.visitPostorder(this);
        }
    }
}
