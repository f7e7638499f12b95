/*
 * Configures a Windows command job whose instance runs the command as a .bat script through cmd
 * /c. Before building the definition, the instance sets the runner's script extension and appends
 * an EXIT %ERRORLEVEL% line, so the batch file exits with the error level left by the preceding
 * command.
 */
package com.garnolor.adt.scheduler.job;

import com.garnolor.adt.scheduler.config.IJobExecInstance;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.task.exec.EwfScriptRunner;

public class RunWinCmdJob extends RunScriptConfigBase {

  private static final String WIN_CMD_INTERPRETER = "cmd";
  private static final String WIN_CMD_COMMAND = "/c";
  private final static String BAT_EXTENSION = ".bat";
  private final static String RETURN_VALUE_INSTRUCTION = "\r\nEXIT %ERRORLEVEL%";

  @Override
  public IJobExecInstance createInstance(IJobExecutionContext context) {
    return new RunWinCmdJobInstance(this, context);
  }

  public static class RunWinCmdJobInstance extends RunScriptInstanceBase {

    public RunWinCmdJobInstance(RunWinCmdJob config, IJobExecutionContext context) {
      super(config, context, false);
    }

    protected EwfScriptRunner.ExecutionDefinition prepareExecutionDefinition(EwfScriptRunner scriptRunner) {
      scriptRunner.setScriptExtension(BAT_EXTENSION);
      // The CRLF puts EXIT on its own batch line; this changes the instance's command field
      // itself, so each call appends the line again.
      command += RETURN_VALUE_INSTRUCTION;
      return new EwfScriptRunner.ExecutionDefinition(command, new String[] {
          WIN_CMD_INTERPRETER, WIN_CMD_COMMAND
      });
    }
  }
}
