/*
 * Shared configuration for jobs that run an OS command. It holds the command text, an optional
 * working directory and a flag for logging start and stop events, and validation requires only a
 * command. Subclasses supply createInstance, and RunScriptInstanceBase copies these values when an
 * instance is built.
 */
package com.garnolor.adt.scheduler.job;

import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.List;

public abstract class RunScriptConfigBase implements IJobExecConfig {

  protected static final String LOG_STDOUT = "stdout.log";
  protected static final String LOG_STDERR = "stderr.log";

  protected String command;
  protected String workingDir;

  /**
   * Defaults to true, so start and stop events are passed on for logging unless the configuration
   * turns them off.
   */
  private boolean logStartStop = true;

  @Override
  public void validate(List<String> errors) {
    // A command that trims to null is reported by adding to the caller's error list rather than by
    // throwing.
    if (StringUtil.trimToNull(command) == null)
      errors.add("command missing");
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getWorkingDir() {
    return workingDir;
  }

  public void setWorkingDir(String workingDir) {
    this.workingDir = workingDir;
  }

  public boolean isLogStartStop() {
    return logStartStop;
  }

  public void setLogStartStop(boolean logStartStop) {
    this.logStartStop = logStartStop;
  }

  @Override
  public String getInfo() {
    return new StringBuilder("type: Run Shell Command, command: ").append(command).append(", working dir: ").append(workingDir).toString();
  }

}
