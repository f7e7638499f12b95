package com.garnolor.adt.scheduler.model;

import com.garnolor.adt.core.EwfNamedPathInfo;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.expression.EwfExpressionSupport;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.SimpleCaseInsensitiveVariableProvider;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.io.filesystem.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Holds the per-execution state of one job run. The variable map and the expression support are
 * created lazily and are not synchronized.
 */
public class JobExecutionContext implements IJobExecutionContext {
	/** Environment the job is executed in. */
	private IAdtSchedulerEnvironment environment;
	/** Base directory for resource files of current executed job */
	private final File resourceRoot;
	/** Job file name description. */
	private final EwfNamedPathInfo pi;
	/** Name of the user which executed the job */
	private final String userName;
	/** map of variables this context contains. */
	private Map<String, VarValue> vars;
	/** Support structure to be able to evaluate expressions. */
	private EwfExpressionSupport expressionSupport;

	public JobExecutionContext(IAdtSchedulerEnvironment environment, String jobFileName, long execId, String userName) {
		this.environment = environment;
		this.pi = EwfNamedSourceTools.splitWfPath(environment, jobFileName);
		// resource root is a subdirectory of the resource directory named by execution id and (safe) job name
		this.resourceRoot = FilesystemUtils.combineFileNames(environment.resolveResourceFile("."), "exec_" + execId + "_" + EwfFileTools.toSafeName(jobFileName));
		this.userName = userName;
	}

	@Override
	public <T> T getService(Class<T> interfaceClass) {
		return this.environment.getService(interfaceClass);
	}

	@Override
	public File resolveConfigFile(String fname) {
		return FilesystemUtils.combineFileNames(pi.getDir(), fname);
	}

	@Override
	public File resolveResouceFile(String fname) {
		return FilesystemUtils.combineFileNames(this.resourceRoot, fname);
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void deleteResources(ILogger logger) {
		// get the resource root and if it exists, delete  it
		File dir = resolveResouceFile(".");
		// A run that never created resources has no directory, so there is nothing to delete.
		if (!dir.exists()) {
			return;
		}
		try {
			FileUtil.deleteDir(dir, true);
		} catch (IOException e) {
			// Deletion failure is only logged at info level and the run continues; the directory
			// may remain on disk.
			logger.info("Cannot delete resources folder '" + dir + "'");
		}
	}

	@Override
	public Map<String, VarValue> getVariables() {
		return this.vars;
	}

	@Override
	public void addVariable(String name, VarValue val) {
		if (this.vars == null) {
			// Keys are case-insensitive, so adding a name again in a different case replaces the
			// earlier value.
			this.vars = new CaseInsensitiveKeyMap();
		}
		this.vars.put(name, val);
		// cached expression support must be rebuilt to see the new variable
		this.expressionSupport = null;
	}

	@Override
	public String evaluateExpression(String toEval, boolean forFileName) {
		// With no variables, the expression is returned as given and is not evaluated at all.
		if (vars == null) {
			return toEval;
		}
		// The provider takes its variables when it is built; addVariable clears this cache so the
		// next evaluation sees new entries.
		if (expressionSupport == null) {
			SimpleCaseInsensitiveVariableProvider varSupport = new SimpleCaseInsensitiveVariableProvider();
			varSupport.addVariables(vars);
			expressionSupport = new EwfExpressionSupport(varSupport);
		}
		return EwfExpressionTools.evaluateSemiExpressionToString(toEval, expressionSupport, forFileName);
	}
}
