/*
 * Base for running script tasks, built from a ScriptExecutionTaskBase config whose values it
 * copies at construction. The expected-code list is parsed once into a set that
 * isExpectedResultCode checks. resolveWorkingFolder combines the context's configuration folder
 * with the evaluated working directory.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfExpressionProcessingException;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class ScriptTaskInstanceBase implements IEwfTaskExecutable {

	public static final String DEFAULT_STDOUT_NAME = "stdout.log";
	public static final String DEFAULT_STDERR_NAME = "stderr.log";

	protected final Set<Integer> expectedCodes;
	protected String workingDir;
	protected String command;
	protected boolean waitFor;
	protected boolean logEvents;

	public ScriptTaskInstanceBase(ScriptExecutionTaskBase config) {
		expectedCodes = parseExpectedCodes(config.getExpectedReturnCodes());
		waitFor = config.isWaitFor();
		workingDir = config.getWorkingDir();
		this.command = config.getCommand();
		this.logEvents = config.isLogStartStop();
	}

	/**
	 * "0, 2,,5" gives {0, 2, 5}. Null, blank or all-empty input such as ", ," gives {0}, and a
	 * non-integer entry throws WrappingRuntimeException out of the constructor.
	 */
	private Set<Integer> parseExpectedCodes(String codes) {
		String trimmed = StringUtil.trimToNull(codes);
		Set<Integer> set = new HashSet<Integer>();
		if (trimmed != null) {
			for (String s : StringUtil.split(codes, ",")) {
				s = StringUtil.trimToNull(s);
				if (s != null) {
					try {
						int value = Integer.parseInt(s);
						set.add(value);
					} catch (NumberFormatException e) {
						throw new WrappingRuntimeException(e);
					}
				}
			}
		}
		// Keeps the set from ever being empty, so 0 is accepted whenever no code is configured.
		if (set.size() == 0) {
			set.add(0);
		}

		return set;
	}

	public boolean isExpectedResultCode(int code) {
		return expectedCodes.contains(code);
	}

	public File resolveWorkingFolder(IEwfTaskExecutionContext context, IEwfEnvironment environment) throws EwfExpressionProcessingException {
		// Starts from "." resolved against the execution context's configuration location.
		File workFolderFile = context.getExecutionContext().resolveConfigFile(".");
		if (workingDir != null) {
			String evaluatedDir = context.evaluateEwfSemiExpressionToString(workingDir, false);
			// The base folder is kept unchanged when workingDir is null or evaluates to null.
			if (evaluatedDir != null) {
				workFolderFile = FilesystemUtils.combineFileNames(workFolderFile, evaluatedDir);
			}
		}
		return workFolderFile;
	}
}
