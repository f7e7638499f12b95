package com.garnolor.adt.internal.sql;

import com.garnolor.adt.core.IEwfServicesProvider;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.expression.EwfExpressionSupport;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfLocalVariablesSupport;
import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for SQL mapping.
 */
public class EwfSqlMappingHelper {

	/**
	 * Creates expression support for query/command parameters.
	 * 
	 * @param svcProvider services provider
	 * @param localVariables local variables
	 * @return new expression support
	 */
	public static IEwfExpressionSupport createLocalExpressionSupport(IEwfServicesProvider svcProvider, Map<String, VarValue> localVariables) {
		IEwfVariableSupport parentSupport = svcProvider.getService(IEwfVariableSupport.class);
		// Only checked when assertions are enabled; otherwise a null parent reaches
		// EwfLocalVariablesSupport.
		assert parentSupport != null : "null variable support";
		// Local variables are layered over the parent variable support so that expressions can see
		// both.
		return new EwfExpressionSupport(new EwfLocalVariablesSupport(parentSupport, localVariables));
		
	}
	
	/**
	 * Every entry is written, including entries whose value is null, so existing task variables
	 * are overwritten.
	 */
	public static void mapQueryOutputToTask(Map<String, VarValue> values, IEwfTaskExecutionContext context) {
		for (Map.Entry<String, VarValue> entry : values.entrySet()) {
			context.setTaskVariable(entry.getKey(), entry.getValue());
		}

	}
	
	/**
	 * Every name starts as a string variable holding null; a null set gives an empty mutable map.
	 */
	public static Map<String, VarValue> createStringVariableMap(Set<String> vars) {
		Map<String, VarValue> map = new HashMap<String, VarValue>();
		if (vars == null)
			return map;
		for (String var : vars) {
			map.put(var, VarValue.ofString(null));
		}
		return map;
	}

	
	/**
	 * Extracts the defined parameter names from the result set and output parameter definitions.
	 * 
	 * @param mapping mapping definition
	 * @return set of parameter names
	 */
	public static Set<String> parameterNames(Mapping mapping) {
		// A set, so a name used in both the result set and the output parameters appears once; a
		// null mapping or null lists give an empty set.
		Set<String> names = new HashSet<String>();
		if (mapping != null) {
			if (mapping.getResultSet() != null) {
				for (Mapping.ResultSetMapping rs : mapping.getResultSet()) {
					names.add(rs.getName());
				}
			}
			if (mapping.getOutputParameters() != null) {
				for (Mapping.ParameterMapping pm : mapping.getOutputParameters()) {
					names.add(pm.getName());
				}
			}
		}
		return names;
	}
}
