/*
 * Provides the expression function ewfGetTaskState, which returns the status name of a task. The
 * factory accepts exactly one argument, the task identifier expression. The instance keeps the
 * execution context and looks up the task planner only when it evaluates. The planner therefore
 * has to be in the context under the EwfTaskPlanner class key, for example through
 * registerService, by evaluation time. The identifier is evaluated for the current record and
 * passed to the planner. The result is the name of the state's status constant, or null when the
 * planner has no state for that identifier.
 */
package com.garnolor.adt.expression;

import com.garnolor.adt.core.IEwfTaskState;
import com.garnolor.adt.internal.core.runtime.EwfTaskPlanner;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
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
 * Implementation for function to get task state. Signature for the
 * function is <pre>ewfGetTaskState(processId)</pre>
 * 
 */
public class EwfTaskStateFunctorFactory extends FunctorFactoryBase
{
	public static final String FUNCTION_NAME = "ewfGetTaskState";
	
	
	public EwfTaskStateFunctorFactory() {
		super(FUNCTION_NAME);
        // Declares a string result and one string parameter.
        addSignature("string", "string name");
	}
	
	
	@Override
	public IGeneralFunctor createFunctor(IGeneralExpression[] args)
			throws ExpressionConfigException {
		
		// Any count other than one fails with the invalidArgumentCount key and the function name.
		if(args.length != 1) {
			throw new ExpressionConfigException("wf.validate.expressions.invalidArgumentCount", 
					new Object[] {FUNCTION_NAME});
		}
		
		return new EwfGetTaskState(args[0]);
	}
	

	private static class EwfGetTaskState implements IGeneralFunctor {

		private IGeneralExpression stepId;

		public EwfGetTaskState(IGeneralExpression expression) {
			// The argument is kept as an expression; its value is the identifier.
			this.stepId = expression;
		}


		@Override
		public void acceptVisitor(IExpressionTreeVisitor visitor) {
			visitor.visitPreorder(this);
			visitor.visitPostorder(this);
		}

		@Override
		public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx) {
			// The identifier expression is bound to the same context that will later supply the
			// planner.
			return new EwfGetTaskStateInstance(ctx, stepId.createInstance(ctx));
		}

		@Override
		public RuntimeDataType getType() {
			// The result type is fixed to string, since the status is returned as its name.
			RuntimeDataType name = RuntimeDataType.valueOf(DataTypeEnum.STRING);
			return name;
		}

		@Override
		public IGeneralExpression optimize() {
			// Returning this keeps the lookup at evaluation time, since task states come from the
			// planner then.
			return this;
		}
		
	}
	
	
	private static class EwfGetTaskStateInstance extends AbstractExpressionInstance {

		/**
		 * Kept so the planner can be fetched at each evaluation instead of at creation.
		 */
		private IExpressionExecutionContext execContext;
		private IGeneralExpressionInstance stepId;

		
		public EwfGetTaskStateInstance(IExpressionExecutionContext context, IGeneralExpressionInstance taskId) {
			this.execContext = context;
			this.stepId = taskId;
		}

		@Override
		public void acceptVisitor(IExpressionInstanceTreeVisitor visitor) {
			visitor.visitPreorder(this);
			visitor.visitPostorder(this);
		}

		@Override
		public Object evaluate(IObject[] rec,
				IExpressionEvaluationContext evalContext) {
			// Because of this lookup, the planner only has to be registered by the time the
			// expression is evaluated, not when the instance is built.
			EwfTaskPlanner planner = (EwfTaskPlanner)execContext.getAttribute(EwfTaskPlanner.class, null);
			
			// The identifier result is cast to String before the lookup.
			IEwfTaskState state = planner.getTaskStateById((String) stepId.evaluate(rec, evalContext));
			
			if(state != null)  {
				// The status is reported by its constant name, so comparisons in expressions are
				// against that text.
				String status = state.getStatus().name();
				return status;
			} 
			
			// Reached when the planner knows no task with this identifier.
			return null;
		}
		
	}

}
