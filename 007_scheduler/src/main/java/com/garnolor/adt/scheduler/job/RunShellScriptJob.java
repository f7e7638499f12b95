/*
 * Configures a shell-command job whose instance runs the evaluated command through an interpreter
 * that defaults to /bin/sh. createInstance builds a RunShellScriptJobInstance, which copies the
 * interpreter and builds an execution definition from the command and a one-element interpreter
 * array.
 */
package com.garnolor.adt.scheduler.job;

import com.garnolor.adt.scheduler.config.IJobExecInstance;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.task.exec.EwfScriptRunner;
import com.garnolor.dqc.commons.util.StringUtil;

/**
 * Job executing a user defined shell script (or command) on server OS.
 * 
 */
public class RunShellScriptJob extends RunScriptConfigBase {

  private static final String DEFAULT_INTERPRETER = "/bin/sh";

  private String interpreter = DEFAULT_INTERPRETER;

  public String getInterpreter() {
    return interpreter;
  }

  public void setInterpreter(String interpreter) {
    // A value that trims to null resets the interpreter to the default instead of clearing it, so
    // the field never holds null.
    if (StringUtil.trimToNull(interpreter) != null)
      this.interpreter = interpreter;
    else
      this.interpreter = DEFAULT_INTERPRETER;
  }

  @Override
  public IJobExecInstance createInstance(IJobExecutionContext context) {
    return new RunShellScriptJobInstance(this, context);
  }

  public static class RunShellScriptJobInstance extends RunScriptInstanceBase {

    private String interpreter;

    private RunShellScriptJobInstance(RunShellScriptJob config, IJobExecutionContext context) {
      // Passes true for Unix-safe evaluation of the command. The interpreter is copied after super
      // returns, so later changes to the config do not affect this instance.
      super(config, context, true);
      interpreter = config.getInterpreter();
    }

    protected EwfScriptRunner.ExecutionDefinition prepareExecutionDefinition(EwfScriptRunner scriptRunner) {
      // Produces the command plus an argument array holding only the interpreter, e.g. {"/bin/sh"}
      // by default.
      return new EwfScriptRunner.ExecutionDefinition(command, new String[] {
          interpreter
      });
    }
  }
}
