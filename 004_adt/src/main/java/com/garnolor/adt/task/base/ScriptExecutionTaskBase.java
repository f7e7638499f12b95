/*
 * Shared configuration for script-running tasks. It holds the command and the working directory,
 * both evaluated as semi-expressions, plus whether to wait for the process, whether to log start
 * and stop, and a comma-separated list of accepted return codes. validate checks only that list
 * and reports a single error when an entry is not an integer. ScriptTaskInstanceBase copies these
 * values into a running instance.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FolderName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public abstract class ScriptExecutionTaskBase implements IEwfTaskExecutableConfig {

	protected final static String SCRIPT_RESULT_CODE = "SCRIPT_RESULT_CODE";
	
	/**
	 * Used as the initial value, so a config that never sets the codes accepts only exit code 0.
	 */
	public static final String DEFAULT_EXPECTED_RETURN_CODES = "0";

	private String command;
	private String workingDir;
	/**
	 * Waiting for the process and start/stop logging are both on by default.
	 */
	private boolean waitFor = true;
	private String expectedReturnCodes = DEFAULT_EXPECTED_RETURN_CODES;
	private boolean logStartStop = true;

	@DisplayPriority(priority = 1)
	@Required
	@WorkflowExpression(semiExpression = true)
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean isWaitFor() {
		return waitFor;
	}

	public void setWaitFor(boolean waitFor) {
		this.waitFor = waitFor;
	}

	@DisplayPriority(priority = 2)
	@FolderName(existing = false)
	@DisableProtocol(resource = true)
	@WorkflowExpression(semiExpression = true)
	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	@DisplayPriority(priority = 3)
	public String getExpectedReturnCodes() {
		return expectedReturnCodes;
	}

	public void setExpectedReturnCodes(String expectedReturnCodes) {
		this.expectedReturnCodes = expectedReturnCodes;
	}

	public boolean isLogStartStop() {
		return logStartStop;
	}

	public void setLogStartStop(boolean logStartStop) {
		this.logStartStop = logStartStop;
	}

	@Override
	public void validate(IValidationContext context, PathContext path) {
		// A null or blank list skips validation; the instance side then falls back to accepting
		// code 0.
		if (StringUtil.trimToNull(expectedReturnCodes) != null) {
			for (String code : StringUtil.split(expectedReturnCodes, ",")) {
				String trimmed = StringUtil.trimToNull(code);
				if (trimmed == null) {
					continue;
				}
				try {
					// Entries are trimmed here, as at run time, and empty entries are skipped,
					// so " 1" or a trailing comma passes validation.
					Integer.parseInt(trimmed);
				} catch (NumberFormatException e) {
					context.addMessage(Severity.ERROR, "wf.validate.task.scriptExec.expectedCodesInvalid", new Object[] { expectedReturnCodes }, path.addProperty("expectedReturnCodes"));
					// Stops at the first bad entry, so "1,x,y" gives one message, and that message
					// carries the whole list.
					break;
				}
			}
		}
	}
}
