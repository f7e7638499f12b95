/*
 * Runs a configured OS command as a job instance. The constructor resolves the command expression,
 * the working directory and the output files from the execution context. run hands a definition
 * built by the subclass to EwfScriptRunner and returns a result object that keeps the started
 * process. OK means only that the launch succeeded; completion and exit status are read later
 * through isFinished and isSuccessful.
 */
package com.garnolor.adt.scheduler.job;

import com.garnolor.adt.scheduler.config.IJobExecInstance;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.task.exec.EwfRunningScript;
import com.garnolor.adt.task.exec.EwfScriptRunner;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.dqc.commons.io.FilesystemUtils;

import java.io.File;

/**
 * Base class for jobs which runs external OS scripts or commands.
 *
 */
public abstract class RunScriptInstanceBase implements IJobExecInstance {

  public static final String DEFAULT_STDOUT_FILE = "stdout.log";
  public static final String DEFAULT_STDERR_FILE = "stderr.log";

  protected File workingDir;
  protected File resDir;
  protected File stdOutFile;
  protected File stdErrFile;
  protected String command;
  protected boolean logEvents;

  protected RunScriptInstanceBase(RunScriptConfigBase configBase, IJobExecutionContext context, boolean unixSafe) {
    // The unixSafe flag is passed on to expression evaluation: the shell job passes true and the
    // Windows job passes false.
    command = context.evaluateExpression(configBase.getCommand(), unixSafe);
    workingDir = context.resolveConfigFile(".");
    // A configured working dir is combined with the config location resolved from "."; without
    // one, that location itself is used.
    if (configBase.getWorkingDir() != null)
      workingDir = FilesystemUtils.combineFileNames(workingDir, configBase.getWorkingDir());
    logEvents = configBase.isLogStartStop();

    resDir = context.resolveResouceFile(".");
    // Both log files are created up front in the resource directory, which is also passed to the
    // runner as its second directory.
    stdOutFile = new File(resDir, DEFAULT_STDOUT_FILE);
    EwfFileTools.ensureFile(stdOutFile);
    stdErrFile = new File(resDir, DEFAULT_STDERR_FILE);
    EwfFileTools.ensureFile(stdErrFile);
  }

  @Override
  public RunResultInfo run() {

    EwfScriptRunner scriptRunner = new EwfScriptRunner(workingDir, resDir);

    EwfScriptRunner.ExecutionDefinition ed = prepareExecutionDefinition(scriptRunner);

    RunScriptResultInfo ri = new RunScriptResultInfo();

    try {
      // Any exception while launching gives ERROR with no running script, so isSuccessful returns
      // false and isFinished returns true.
      EwfRunningScript rs = scriptRunner.runScriptCommand(ed, stdOutFile, stdErrFile, logEvents);
      ri.setRunningScript(rs);
      ri.setState(RunResult.OK);
    } catch (Exception ex) {
      ri.setState(RunResult.ERROR);
    }

    return ri;
  }

  protected abstract EwfScriptRunner.ExecutionDefinition prepareExecutionDefinition(EwfScriptRunner scriptRunner);

  public static class RunScriptResultInfo extends RunResultInfo {
    private EwfRunningScript rs;

    public void setRunningScript(EwfRunningScript rs) {
      this.rs = rs;
    }

    @Override
    public boolean isFinished() {
      // With no process this reports finished, so a failed launch never looks pending.
      return (rs == null) || !rs.isAlive();
    }

    @Override
    public boolean isSuccessful() {
      try {
        // Only exit code 0 counts as success; if reading the exit code throws, the run counts as
        // failed.
        return rs != null && rs.exitCode() == 0;
      } catch (Exception e) {
        return false;
      }
    }

  }
}
