/*
 * Runs a user-written shell script as a workflow task. At run time the command text is evaluated,
 * EwfScriptRunner writes it to a temporary script in the task's resource folder and starts it as
 * the interpreter followed by that script's path, and stdout and stderr are written to log files
 * in the same folder. When waiting is enabled, the exit code is stored as SCRIPT_RESULT_CODE and
 * checked against the expected codes.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfEnvironment;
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
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;

import java.io.File;

@WorkflowTask(largeIcon = "icons/RunShellScript.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfShellScriptTask")
public class EwfShellScriptTask extends ScriptExecutionTaskBase {
    private static final String DEFAULT_INTERPRETER = "/bin/sh";

    /**
     * Default is /bin/sh
     */
    private String interpreter = DEFAULT_INTERPRETER;

    @Override
    @DisplayPriority(priority = 1)
    @Required
    @WorkflowExpression(semiExpression = true, unixStyle = true)
    public String getCommand() {
        return super.getCommand();
    }

    /**
     * Gets the interpreter used to start the script
     *
     * @return the interpreter
     */
    public String getInterpreter() {
        return interpreter;
    }

    /**
     * Sets the interpreter used to start the script
     *
     * @param interpreter
     *            to be set
     */
    public void setInterpreter(String interpreter) {
        // A null or blank value falls back to /bin/sh, so the interpreter is never empty.
        if (StringUtil.trimToNull(interpreter) != null) {
            this.interpreter = interpreter;
        } else {
            this.interpreter = DEFAULT_INTERPRETER;
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfShellScriptTaskInstance(this, ctx);
    }

    /**
     * <p>
     * Represents the job for running shell script.
     * </p>
     */
    private static class EwfShellScriptTaskInstance extends ScriptTaskInstanceBase {

        private String interpreter;

        private IEwfTaskExecutionContext taskContext;

        private EwfShellScriptTaskInstance(EwfShellScriptTask config, IEwfTaskExecutionContext taskContext) {
            super(config);
            // The interpreter is copied when the instance is created, so later changes to the
            // configuration do not affect this run.
            this.interpreter = config.getInterpreter();
            this.taskContext = taskContext;

        }

        @Override
        public TaskResult run() {
            IEwfExecutionContext execContext = taskContext.getExecutionContext();
            IEwfEnvironment environment = execContext.getEnvironment();

            try {
                File workFolderFile = resolveWorkingFolder(taskContext, environment);

                // Both logs are resolved in the task's resource folder and created before the
                // process starts.
                File stdOutLog = taskContext.resolveResourceFile("stdout.log");
                EwfFileTools.ensureFile(stdOutLog);

                File stdErrLog = taskContext.resolveResourceFile("stderr.log");
                EwfFileTools.ensureFile(stdErrLog);

                // Passing the resource folder "." as the script folder puts the temporary script
                // next to the logs; no extension is set, so the file is named temp_script.
                EwfScriptRunner scriptRunner = new EwfScriptRunner(workFolderFile, taskContext.resolveResourceFile("."));

                String cmd = taskContext.evaluateEwfSemiExpressionToString(command, true);
                // The process command line becomes the interpreter plus the script path, for
                // example ["/bin/sh", "<resource folder>/temp_script"].
                EwfScriptRunner.ExecutionDefinition ed = new EwfScriptRunner.ExecutionDefinition(cmd, interpreter);

                EwfRunningScript rs = scriptRunner.runScriptCommand(ed, stdOutLog, stdErrLog, logEvents);
                // Without waitFor the task reports OK as soon as the process has started, and
                // SCRIPT_RESULT_CODE is not set.
                if (waitFor) {
                    int result = rs.waitFor();
                    // The variable is set before the code is checked, so it is available even when
                    // the task fails on an unexpected code.
                    taskContext.setTaskVariable("SCRIPT_RESULT_CODE", VarValue.ofInteger(result));
                    if (!isExpectedResultCode(result)) {
                        return new TaskResult(new EwfRuntimeException("process returned unexpected result code: " + result));
                    }
                }

                return TaskResult.OK_RESULT;

            } catch (Exception e) {
                // Any failure, including a process that cannot start, is returned as the task
                // result rather than thrown.
                return new TaskResult(e);
            }
        }
    }
}
