/*
 * Context given to a task instance when it is created. It resolves and lists resource files and
 * reaches the enclosing execution context. It also sets task variables and evaluates expressions
 * or mixed text into strings or SQL command data, optionally with types for referenced variables.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.internal.sql.EwfSqlCommandData;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.io.File;
import java.util.Map;

public interface IEwfTaskExecutionContext extends IEwfServicesProvider, IEwfStoppableContext {

	File resolveResourceFile(String path);

	File[] listResources();

	IEwfExecutionContext getExecutionContext();

	void setTaskVariable(String name, VarValue value);

	VarValue evaluateExpression(String expression);

	String evaluateEwfSemiExpressionToString(String expression, boolean silent);

	EwfSqlCommandData evaluateEwfSemiExpressionToSql(String expression);

	EwfSqlCommandData evaluateEwfSemiExpressionToSql(String expression,
			Map<String, RuntimeDataType> referencedTypes);

    String getTaskId();
}
