/*
 * Runs a configured Windows command line through cmd /c and reports its exit code as the task
 * result. createInstance binds the configuration to one execution context. run then evaluates the
 * command text and appends an exit instruction. It hands the script to the runner with stdout.log
 * and stderr.log as output and, when waiting is enabled, checks the exit code.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.ScriptExecutionTaskBase;
import com.garnolor.adt.task.base.ScriptTaskInstanceBase;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;

import java.io.File;

@WorkflowTask(largeIcon = "icons/RunWindowsCommand.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName(value = "wf.label.EwfWinCmdTask")
public class EwfWinCmdTask extends ScriptExecutionTaskBase {

	private final static String WIN_CMD_INTERPRETER = "cmd";
	private final static String WIN_CMD_COMMAND = "/c";
	/**
	 * Added on a new CRLF line so cmd exits with the errorlevel of the command before it: a
	 * command leaving errorlevel 3 ends the process with exit code 3, which run then checks.
	 */
	private final static String RETURN_VALUE_INSTRUCTION = "\r\nEXIT %ERRORLEVEL%";
	private final static String BAT_EXTENSION = ".bat";

	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
		return new EwfWinCmdTaskInstance(this, ctx);
	}
	
	private static class EwfWinCmdTaskInstance extends ScriptTaskInstanceBase {
		
		private IEwfTaskExecutionContext taskContext;
		
		private EwfWinCmdTaskInstance(EwfWinCmdTask config, IEwfTaskExecutionContext ctx) {
			super(config);
			this.taskContext = ctx;
		}

		public TaskResult run() {
			try {	
				IEwfExecutionContext execContext = taskContext.getExecutionContext();
				// determine working folder
				File workFolderFile = resolveWorkingFolder(taskContext, execContext.getEnvironment());
				// determine std *.log files
				File stdOutLog = taskContext.resolveResourceFile("stdout.log");
				EwfFileTools.ensureFile(stdOutLog);
				File stdErrLog = taskContext.resolveResourceFile("stderr.log");
				EwfFileTools.ensureFile(stdErrLog);
				
				// The runner gets the working folder for the process and the task's resource
				// folder ".", the same base the two log files were resolved against.
				EwfScriptRunner scriptRunner = new EwfScriptRunner(workFolderFile, taskContext.resolveResourceFile("."));
				scriptRunner.setScriptExtension(BAT_EXTENSION);
				// The configured command may hold expressions, so it is evaluated against the
				// context before the exit instruction is appended.
				String cmd = taskContext.evaluateEwfSemiExpressionToString(command, false);
				// make the script return the error level of its last command
				cmd += RETURN_VALUE_INSTRUCTION;
				EwfScriptRunner.ExecutionDefinition ed = new EwfScriptRunner.ExecutionDefinition(cmd, WIN_CMD_INTERPRETER, WIN_CMD_COMMAND);
				EwfRunningScript rs = scriptRunner.runScriptCommand(ed, stdOutLog, stdErrLog, logEvents);
				// Without waiting, the task succeeds as soon as the process is started, and
				// SCRIPT_RESULT_CODE is not set.
				if (waitFor) {
					int result = rs.waitFor();
					// Stored before the check so later steps can read the code even when it makes
					// this task fail.
					taskContext.setTaskVariable("SCRIPT_RESULT_CODE", VarValue.ofInteger(result));
					if (!isExpectedResultCode(result)) {
						return new TaskResult(new EwfRuntimeException("process returned unexpected result code: " + result));
					}
				}
				return TaskResult.OK_RESULT;
			} catch (Exception e) {
				// Any failure, from evaluating the command to starting or waiting for the process,
				// is returned as a failed result rather than thrown.
				return new TaskResult(e);
			}
		}		
	}
}
