/*
 * Runs one execution of a workflow instance by handing a task planner the execution context and
 * optional resume info, then reports the planner's state through the execution interface. The
 * constructor registers a listener adapter with the planner. Each planner event passes through
 * this adapter, which records times, link evaluations and task exceptions, then forwards the event
 * to the instance persister and after that to listeners added on this execution. run checks the
 * context's stop flag, sets derived variables and starts the planner; stop sets that flag and
 * stops the planner, both under plannerLock.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.config.EwfVariables;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskState;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.model.persistence.IWorkflowInstancePersister;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a particular execution of a workflow instance.
 */
public class EwfExecution implements IEwfExecution {

  /**
   * Task planner.
   */
  private final EwfTaskPlanner planner;

  /**
   * Workflow definition.
   */
  private final IEwfExecutionWorkflow workflow;

  /**
   * Monitor for planner.
   */
  private final Object plannerLock = new Object();

  /**
   * May be null, in which case getResumeId returns null and forcedResume is false.
   */
  private final EwfResumeInfo ri;

  private final boolean forcedResume;

  private final IEwfExecutionContext execContext;

  private final IEwfHostInfo hostInfo;

  /**
   * The one listener registered on the planner; it also holds the timestamps, link evaluations and
   * task exceptions that the getters below read.
   */
  private final PlannerListenerAdapter adapter;

  private final String wfId;

  /**
   * Uses the full name as the workflow id and passes no logger or host info.
   */
  public EwfExecution(IEwfExecutionWorkflow workflow, String wfFullName, EwfResumeInfo ri, IEwfExecutionContext context,
          IWorkflowInstancePersister persister) {
    this(workflow, wfFullName, ri, context, persister, null, null);
  }

  public EwfExecution(IEwfExecutionWorkflow workflow, String wfId, EwfResumeInfo ri, IEwfExecutionContext context,
          IWorkflowInstancePersister persister, ILogger logger, IEwfHostInfo hostInfo) {

    this.execContext = context;

    this.workflow = workflow;
    this.hostInfo = hostInfo;
    this.wfId = wfId;

    this.ri = ri;
    // Computed once here; false whenever there is no resume info.
    this.forcedResume = this.ri != null && this.ri.isForcedResume();
    planner = new EwfTaskPlanner(this, context, logger);
    // Without a persister, events go to the dummy persister, so the adapter never has to check for
    // null.
    if (persister == null) {
      persister = IWorkflowInstancePersister.DUMMY_PERSISTER;
    }
    // The persister learns about this execution before it can get any event, since the adapter
    // joins the planner only on the following lines.
    persister.setExecution(this);
    adapter = new PlannerListenerAdapter(persister);
    planner.addListener(adapter);
  }

  @Override
  public EwfExecutionStatus getStatus() {
    return planner.getStatus();
  }

  @Override
  public IEwfTaskState getTaskState(IEwfTask task) {
    return planner.getTaskState(task);
  }

  @Override
  public IEwfTaskState getTaskStateById(String taskId) {
    return planner.getTaskStateById(taskId);
  }

  @Override
  public IEwfExecutionWorkflow getWorkflow() {
    return workflow;
  }

  @Override
  public String getWorkflowId() {
    return wfId;
  }

  @Override
  public boolean isConfigChanged() {
    return false;
  }

  /**
   * Runs actual execution.
   */
  private void internalRun(EwfResumeInfo ri) {
    String name = workflow.getName();
    if (name == null) {
      name = "<unnamed>";
    }

    // let's check, whether the workflow is in stop phase
    synchronized (this.plannerLock) {
      // Holding plannerLock makes this check exclusive with stop(boolean): a stop that has already
      // set the context flag makes run return without evaluating variables or starting the
      // planner.
      if (this.execContext.isStopping()) {

        System.out.println("Workflow was stopped before it even started");
        return;
      }
    }
    // store derived variables
    initializeDerivedVariables();
    // start planner
    this.planner.start(ri);
  }

  private void initializeDerivedVariables() {
    // No definitions means there is nothing to evaluate.
    EwfVariables.EwfDerivedVariable[] dVars = workflow.getDerivedVariableDefinitions();
    if (dVars == null || dVars.length == 0) {
      return;
    }
    // The context looks in its own service registry first and then asks the environment; only the
    // variable support is asserted to be present.
    IEwfVariableSupport varSupport = execContext.getService(IEwfVariableSupport.class);
    IEwfExpressionSupport exprSupport = execContext.getService(IEwfExpressionSupport.class);
    AssertUtil.assertNotNull(varSupport, "cannot locate variables support");
    for (EwfVariables.EwfDerivedVariable var : dVars) {
      try {
        // Each expression is compiled with a NULL expected type and evaluated against an object
        // built from the variables. The result is stored under the variable's name with the
        // compiled expression's type.
        IGeneralExpression ge = exprSupport.compile(var.getExpression(), RuntimeDataType.NULL);
        IGeneralExpression.IGeneralExpressionInstance exprInst = ge.createInstance(exprSupport.getExpressionExecutionContext());
        Object value = exprInst.evaluate(new IObject[] { varSupport.createEvalObject() }, IExpressionEvaluationContext.EMPTY);
        varSupport.setVariableValue(var.getName(), new VarValue(ge.getType(), value));
      } catch (ExpressionConfigException e) {
        // variables whose expression fails to compile are skipped
      }
    }

  }

  /**
   * Starts this execution with the resume info given at construction.
   */
  public void run() {
    this.internalRun(this.ri);
  }

  @Override
  public void stop() {
    this.stop(true);
  }

  public void stopAsync() {
    this.stop(false);
  }

  /**
   * Stops the execution.
   * 
   * @param sync
   *          synchronous or asynchronous.
   */
  private void stop(boolean sync) {
    // The context flag is set before the planner is stopped, so a run that has not yet made its
    // check will not start the planner.
    synchronized (this.plannerLock) {
      this.execContext.stop();
      if (sync) {
        planner.stop();
      } else {
        planner.stopAsync();
      }
    }
  }

  @Override
  public IEwfTaskState[] getTaskStates() {
    return planner.getTaskStates();
  }

  /**
   * Implementation of the listener, which forwards events from the planner to the persister and to all registered listeners.
   */
  private class PlannerListenerAdapter implements IEwfTaskPlannerListener {

    /**
     * Proxy that fans each event out to the listeners added through addPlannerListener, after the
     * persister has handled it.
     */
    private final ListenerCollection<IEwfTaskPlannerListener> plProxy = new ListenerCollection<IEwfTaskPlannerListener>(
            IEwfTaskPlannerListener.class);

    private final IWorkflowInstancePersister persister;

    private Date started;
    private Date finished;

    /**
     * Keyed by makeLinkKey, so only the latest evaluation for each source and target pair is kept.
     */
    private Map<String, EwfLinkEvaluation> linkEvaluations = new HashMap<String, EwfLinkEvaluation>();
    /**
     * Holds the last throwable reported per task; a later event with a null throwable replaces an
     * earlier one, after which getTaskException returns null.
     */
    private Map<String, Throwable> taskExceptions = new HashMap<String, Throwable>();

    private PlannerListenerAdapter(IWorkflowInstancePersister persister) {
      this.persister = persister;
    }

    void addPlannerListener(IEwfTaskPlannerListener listener) {
      this.plProxy.addListener(listener);
    }

    void removePlannerListener(IEwfTaskPlannerListener listener) {
      this.plProxy.removeListener(listener);
    }

    @Override
    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t) {
      // Recorded before forwarding, so a listener that calls getTaskException during this callback
      // sees this event's throwable.
      taskExceptions.put(taskId, t);
      persister.handleTaskStateChanged(taskId, newState, t);
      plProxy.getProxy().taskStateChanged(workflowId, instanceId, taskId, newState, t);
    }

    protected Throwable getTaskException(String tasId) {
      return taskExceptions.get(tasId);
    }

    @Override
    public void stopPerformed(IEwfExecutionState state) {
      persister.handleStopPerformed(state.getStatus());
      plProxy.getProxy().stopPerformed(state);
    }

    @Override
    public void stopInitiated() {
      persister.handleStopInitiated();
      plProxy.getProxy().stopInitiated();
    }

    @Override
    public void processorStarted(IEwfExecutionState state) {
      // The same Date is stored here for getStarted and passed to the persister; processorFinished
      // does the same for the finish time.
      this.started = new Date();
      persister.handleProcessorStarted(state, this.started);
      plProxy.getProxy().processorStarted(state);
    }

    @Override
    public void processorFinished(IEwfExecutionState state) {
      this.finished = new Date();
      persister.handleProcessorFinished(state, this.finished);
      plProxy.getProxy().processorFinished(state);
    }

    /**
     * Joins the ids with an underscore: source "t1" and target "t2" give "t1_t2".
     */
    private String makeLinkKey(String source, String target) {
      return source + "_" + target;
    }

    protected EwfLinkEvaluation getLinkEvaluation(String source, String target) {
      return linkEvaluations.get(makeLinkKey(source, target));
    }

    @Override
    public void linkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
      // Same order as the other events: local record first, then the persister, then registered
      // listeners.
      linkEvaluations.put(makeLinkKey(sourceId, targetId), evaluation);
      persister.handleLinkEvaluated(sourceId, targetId, evaluation);
      plProxy.getProxy().linkEvaluated(sourceId, targetId, evaluation);
    }

  }

  @Override
  public boolean isResumable() {
    return false;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean isForcedResume() {
    return forcedResume;
  }

  @Override
  public IEwfExecutionContext getContext() {
    return this.execContext;
  }

  @Override
  public Date getStarted() {
    // Null until the planner reports that the processor started; getFinished likewise stays null
    // until it finishes.
    return this.adapter.started;
  }

  @Override
  public Date getFinished() {
    return this.adapter.finished;
  }

  @Override
  public String getResumeId() {
    // Null when the execution was built without resume info.
    return this.ri != null ? this.ri.getResumedId() : null;
  }

  @Override
  public String getUserName() {
    return this.execContext.getUserName();
  }

  @Override
  public EwfLinkEvaluation getLinkEvaluationState(String linkFrom, String linkTo) {
    return this.adapter.getLinkEvaluation(linkFrom, linkTo);
  }

  @Override
  public String getTaskException(String taskId) {
    // Returns the full stack trace text of the last throwable recorded for the task, or null if
    // none is recorded.
    Throwable t = this.adapter.getTaskException(taskId);
    if (t == null) {
      return null;
    }
    return ExceptionUtil.collectStackTrace(t);
  }

  @Override
  public void addPlannerListener(IEwfTaskPlannerListener listener) {
    this.adapter.addPlannerListener(listener);
  }

  @Override
  public void removePlannerListener(IEwfTaskPlannerListener listener) {
    this.adapter.removePlannerListener(listener);
  }

  @Override
  public Map<String, VarValue> getVariables() {
    return this.execContext.getVariables();
  }

  @Override
  public String getInstanceId() {
    return this.execContext.getInstanceId();
  }

  @Override
  public IEwfHostInfo getHostInfo() {
    return this.hostInfo;
  }

  @Override
  public File[] listResourcesForTask(String taskId) {
    // Resources are listed through the task execution context helper, using this execution's
    // context.
    return EwfTaskExecutionContext.listResources(this.execContext, taskId);
  }

}
