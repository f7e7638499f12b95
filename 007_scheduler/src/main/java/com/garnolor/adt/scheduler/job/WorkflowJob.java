/*
 * Configures a job that starts a named workflow with variables taken from the job context plus
 * configured name/value pairs. createInstance builds the variable map once and passes it to an
 * inner WorkflowJobInstance. Its run gets an IWorkflowInvocationService from the context, launches
 * the workflow and returns a RunWorkflowResultInfo. A listener callback updates that result later,
 * so its finished and successful flags can change after run returns.
 */
package com.garnolor.adt.scheduler.job;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.internal.core.runtime.EwfTaskPlannerListenerAdapter;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.config.IJobExecInstance;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.tools.FileLogger;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;

import java.util.List;
import java.util.Map;

/**
 * Executes an Garnolor workflow
 * 
 */
public class WorkflowJob implements IJobExecConfig {

  /**
   * Prefix joined with ": " to the error key that validate reports.
   */
  private final static String STEP_PREFIX = "$#sch.workflow.err.prefix#$";

  private String workflow;
  private Variable[] variables;

  @Override
  public IJobExecInstance createInstance(IJobExecutionContext context) {
    return new WorkflowJobInstance(context, makeVariables(context));
  }

  private Map<String, VarValue> makeVariables(IJobExecutionContext context) {

    Map<String, VarValue> vars = new CaseInsensitiveKeyMap<VarValue>();

    Map<String, VarValue> contextVars = context.getVariables();
    // Context variables go in first and configured ones after, so a configured variable with the
    // same key replaces the context value.
    if (contextVars != null)
      vars.putAll(contextVars);

    if (variables != null) {
      for (Variable var : variables) {
        String value = var.getValue();
        // Each configured value is evaluated with unixSafe false, and the values are fixed when
        // the instance is created, not when it runs.
        value = context.evaluateExpression(value, false);
        vars.put(var.getName(), new VarValue(value));
      }
    }
    return vars;
  }

  /**
   * Inner, non-static class: run reads the enclosing config's workflow field when it runs, while
   * the variables are the map passed in at creation.
   */
  public class WorkflowJobInstance implements IJobExecInstance {

    private IJobExecutionContext context;
    private Map<String, VarValue> variables;

    public WorkflowJobInstance(IJobExecutionContext context, Map<String, VarValue> vars) {
      this.context = context;
      this.variables = vars;
    }

    @Override
    public RunResultInfo run() {

      // Each run logs to job.log in the resource directory; the finally block closes the logger
      // whether run returns or throws.
      FileLogger logger = new FileLogger(context.resolveResouceFile("job.log"));

      try {

        logger.info("Starting instance of workflow '" + workflow + "'");

        IWorkflowInvocationService service = context.getService(IWorkflowInvocationService.class);
        // A missing service is logged and thrown rather than returned as an ERROR result, so the
        // caller gets an exception.
        if (service == null) {
          String msg = "Cannot locate workflow invocation service";
          logger.fatal(msg);
          throw new IllegalStateException(msg);
        }

        final RunWorkflowResultInfo jri = new RunWorkflowResultInfo();
        WorkflowInvocationInfo info =
                service.runWorkflow(workflow, variables, new EwfTaskPlannerListenerAdapter() {

                  // Called when the workflow finishes; only FINISHED_OK counts as success, and the
                  // volatile flags make the update visible to code reading the result.
                  public void processorFinished(IEwfExecutionState state) {
                    jri.setFinished(state.getStatus() == EwfExecutionStatus.FINISHED_OK);
                  }

                }, context.getUserName());
        // The instance id is recorded before the state check, so it is set even when the launch
        // fails.
        jri.setInvocatedActionId(info.getWorkflowInstanceId());

        if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.STARTED) {
          logger.info("Workflow successfuly started");
          jri.setState(RunResult.OK);
        } else {
          // Every state other than STARTED is ERROR. INVALID, NOT_FOUND and ERROR get their own
          // descriptions; any other state leaves the description null.
          jri.setState(RunResult.ERROR);
          if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.INVALID)
            jri.setDescription("workflow cannot be started beacause it is not valid");
          else if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.NOT_FOUND)
            jri.setDescription("workflow id '" + workflow + "' was not found");
          else if (info.getState() == WorkflowInvocationInfo.WorkflowInvocationState.ERROR) {
            if (info.getExplanation() != null) {
              jri.setDescription(info.getExplanation());
            } else {
              jri.setDescription("other error running the workflow, check the worflow log file");
            }
          }
          // A failed launch is marked finished and unsuccessful at once, without waiting for the
          // listener.
          jri.setFinished(false);
          logger.fatal("Failed to launch workflow: " + jri.getDescription());
        }

        return jri;
      } finally {
        logger.close();
      }
    }
  }


  @Override
  public void validate(List<String> errors) {
    // Only a null workflow is rejected; an empty string passes.
    if (workflow == null)
      errors.add(STEP_PREFIX + ": " + "$#sch.workflow.workflowMissing#$");
  }

  public static class Variable {
    private String name;
    private String value;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

  }

  public String getWorkflow() {
    return workflow;
  }

  public void setWorkflow(String workflow) {
    this.workflow = workflow;
  }

  public Variable[] getVariables() {
    return variables;
  }

  public void setVariables(Variable[] variables) {
    this.variables = variables;
  }

  @Override
  public String getInfo() {
    return new StringBuilder("type: Run Workflow Script, workflow: ").append(workflow).toString();
  }

  public static class RunWorkflowResultInfo extends RunResultInfo {
    /**
     * Both flags start false, so the result reads as unfinished and unsuccessful until setFinished
     * is called.
     */
    private volatile boolean finished;
    private volatile boolean successful;

    /**
     * Marks the run finished in every case; the argument decides only whether it succeeded.
     */
    public void setFinished(boolean successful) {
      finished = true;
      this.successful = successful;
    }

    @Override
    public boolean isFinished() {
      return this.finished;
    }

    @Override
    public boolean isSuccessful() {
      return this.successful;
    }

  }

}
