/*
 * Turns configured name/expression pairs into a map of evaluated variables for a task context.
 * Parameter holds one pair, and Mapper holds an array of them and forwards it to the static
 * evaluate, which does the work.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapping between keys (usually names of parameters) and values (expressions).
 */
public class KeyValueMapping {

	@DisplayExpression("${name}")
	public static class Parameter {

		private String name;
		private String expression;

		/**
		 * The name is marked as a semi-expression and evaluated to a string, unlike the
		 * expression, which is evaluated in full.
		 */
		@DisplayPriority(priority = 1)
		@Required
		@WorkflowExpression(semiExpression = true)
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@DisplayPriority(priority = 2)
		@Required
		@WorkflowExpression
		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}

	public static class Mapper {

		private Parameter[] parameters;

		public Parameter[] getParameters() {
			return parameters;
		}

		public void setParameters(Parameter[] variables) {
			this.parameters = variables;
		}

		/**
		 * Delegates with the stored array, so an unset parameter array gives an empty map.
		 */
		public Map<String, VarValue> evaluate(IEwfTaskExecutionContext context) {
			return KeyValueMapping.evaluate(parameters, context);
		}
	}

	/**
	 * Evaluates mapping between key and value
	 * @param parameters
	 * @param context
	 * @return Key value mapping after evaluation
	 */
	public static Map<String, VarValue> evaluate(Parameter[] parameters, IEwfTaskExecutionContext context) {
		// Pairs are evaluated in array order into a HashMap, so when two names evaluate to the
		// same key the later value wins; a null array yields an empty map.
		Map<String, VarValue> keyValueMap = new HashMap<String, VarValue>();

		if (parameters != null) {
			for (Parameter parameter : parameters) {
				keyValueMap.put(context.evaluateEwfSemiExpressionToString(parameter.getName(), false), context.evaluateExpression(parameter.getExpression()));
			}
		}

		return keyValueMap;
	}

}
