package com.garnolor.adt.scheduler.model;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.File;
import java.util.Map;

/**
 * Per-execution context for a job, giving access to services, file resolution, the executing user
 * and a variable map used for expression evaluation.
 */
public interface IJobExecutionContext {
	/**
	 * Get the service interface of requested class that provide access to underlying services
	 *
	 * @param interfaceClass required interface class
	 * @param <T> service interface
	 * @return implementation of service interface
	 */
	<T> T getService(Class<T> interfaceClass);

	/**
	 * Resolve name of the file that is related to the job file
	 *
	 * @param fname name of the file relative to the job file
	 * @return resolved name
	 */
	File resolveConfigFile(String fname);

	/**
	 * Resolve name of the file that is related to the root directory for job resources
	 *
	 * @param fname name of the file relative to the root directory for job resources
	 * @return resolved name
	 */
	File resolveResouceFile(String fname);

	/**
	 * Get name of the user which executed this job.
	 *
	 * @return user name
	 */
	String getUserName();

	/**
	 * Delete all resources of this job.
	 *
	 * @param logger logger for error
	 */
	void deleteResources(ILogger logger);

	/**
	 * Get var map of this context.
	 *
	 * @return the map of job variables or null
	 */
	Map<String, VarValue> getVariables();

	/**
	 * Add variable to this context.
	 *
	 * @param name variable name
	 * @param val variable value
	 */
	void addVariable(String name, VarValue val);

	/**
	 * Evaluate the given expression in the context of this context of variable map.
	 *
	 * @param toEval expression to evaluate
	 * @param forFileName expression should be evaluated to a form to be part of filename
	 * @return the expression evaluated
	 */
	String evaluateExpression(String toEval, boolean forFileName);
}
