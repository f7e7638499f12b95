/*
 * Runs one for-each execution: the constructor builds the iterator instance and resolves the
 * target workflow id, then run() fetches the invocation service, initializes the iterator and
 * delegates to a serial or parallel strategy. Both strategies start a child workflow for each
 * iteration value and register themselves as planner listeners, so the invocation service calls
 * processorFinished or stopPerformed when a child ends. The strategy thread waits on its own
 * monitor until those callbacks report completion. stop() can arrive from another thread and is
 * forwarded to the iterator and to the current strategy, which stops the child runs it tracks.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfExecutionStoppedException;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.WorkflowInvocationInfo.WorkflowInvocationState;
import com.garnolor.adt.task.exec.EwfForEachTask.IterationType;
import com.garnolor.adt.task.exec.EwfTriggerWorkflowTask.StartResult;
import com.garnolor.adt.task.iterators.IIterationValue;
import com.garnolor.adt.task.iterators.ITaskIteratorInstance;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class EwfForEachTaskInstance implements IEwfStoppableTaskExecutable {

  /**
   * Common shape of the serial and parallel loops, so run() and stop() can drive either one.
   */
  private interface IEwfExecutionStrategy{
    TaskResult run() throws InterruptedException, EwfExecutionStoppedException;
    void stop();
  }

  private static final String FAILURE_MESS = "Triggered workflow finished with failure";
  /**
   * volatile because stop() reads these fields from a thread other than the one running run().
   */
  private volatile ITaskIteratorInstance it;
  //for now it can be serial or parallel, it's not yet known
  private volatile IEwfExecutionStrategy executionStrategy;

  private IEwfTaskExecutionContext context;
  private String wfId;
  private boolean breakOnError;
  private IterationType iterationType;
  private CombinedLogger logger;
  private IWorkflowInvocationService invocationService;
  private TimeCounter tc;

  public EwfForEachTaskInstance(IEwfTaskExecutionContext context, EwfForEachTask config) {
    super();
    it = config.getIterable().createInstance(context);
    this.context = context;
    // Evaluated once here, so every iteration starts the same workflow id.
    wfId = context.evaluateEwfSemiExpressionToString(config.getWorkflowId(), false);
    breakOnError = config.isBreakOnError();
    iterationType = config.getIterationType();
   }

  @Override
  public TaskResult run() throws Exception {
    // The service and logger are obtained at run time, so a stop() before run() reaches only the
    // iterator, because executionStrategy is still null.
    invocationService = context.getService(IWorkflowInvocationService.class);
    logger = EwfLogTools.createCombinedLoggers(context);
    tc = new TimeCounter();
    logger.info("starting...");

    // Initialization failures, including a missing invocation service, are returned as a failed
    // TaskResult instead of thrown, and the logger is closed here because the later finally block
    // is not reached.
    try {
      if(invocationService==null){
        throw new EwfRuntimeException("Cannot locate workflow invocation service, server task needs runtime server to invoke other workflows.");
      }
      it.initAndIterate(context, logger);
    } catch (Exception e) {
      logger.fatal("Problem during initialization of iterator value", e);
      logger.close();
      return new TaskResult(e);
    }

    try {
      // The strategy is stored in the field before it runs, so a concurrent stop() can reach it;
      // the finally block closes the logger even when InterruptedException or
      // EwfExecutionStoppedException propagates.
      executionStrategy = getExecutionStrategy();
      return executionStrategy.run();
    } finally {
      logger.close();
    }
  }

  @Override
  public void stop() {
    // Wake up the parallel strategy waiting for availability of any parallel execution instance
    it.stop();
    // Stop running workflow instance for parallel or serial execution strategy
    if (executionStrategy != null) {
      executionStrategy.stop();
    }
  }

  private IEwfExecutionStrategy getExecutionStrategy() {
    // For example, PARALLEL with a service whose supportParallel returns false runs serially.
    if (iterationType == IterationType.PARALLEL && invocationService.supportParallel()) {
      return new ParallelExecutionStrategy();
    }
    return new SerialExecutionStrategy();
  }

  private void logStart(WorkflowInvocationInfo wInfo, int cnt, IIterationValue itResult){
    // cnt is the 1-based count of started runs, shown against the iterator's total size, as in
    // (3/10).
    logger.info("Invoking workflow with id "+wInfo.getWorkflowInstanceId()+" ("+cnt+"/"+it.iterationSize()+") with iteration value: "+itResult.getValue());
  }

  private void logResult(IEwfExecutionState state){
    logger.info("Invocated workflow with id "+state.getInstanceId()+" "+state.getStatus());
  }

  /**
   * If context is stopping - throw {@link EwfExecutionStoppedException}
   */
  private void checkStop() throws EwfExecutionStoppedException{
    // Checked before each child start, so a stopping context ends the loop between iterations.
    if(context.isStopping()){
      throw new EwfExecutionStoppedException();
    }
  }

  /**
   * Starts one child at a time and blocks until its end callback arrives, so at most one child
   * runs at once.
   */
  private class SerialExecutionStrategy implements IEwfExecutionStrategy, IEwfTaskPlannerListener{
    private IEwfExecutionState returnedState;
    private boolean finished;
    private WorkflowInvocationInfo workflowInfo;

    @Override
    public TaskResult run() throws InterruptedException, EwfExecutionStoppedException {
      IIterationValue itResult;
      int cnt = 0;
      boolean errorFlag = false;

      while((itResult=it.nextValue())!=null){
        checkStop();

        // finished is reset before the start, so a callback that fires before the wait below still
        // leaves it true and is not missed; doing this under the monitor keeps stop() from seeing
        // a half-set workflowInfo.
        synchronized (this) {
          finished = false;
          workflowInfo = invocationService.runWorkflow(wfId, itResult.getValue(), this,
            context.getExecutionContext().getUserName());
        }
        StartResult startResult = EwfTriggerWorkflowTask.startResult(workflowInfo, wfId);
        // A failed start ends the whole task at once with a failed result, whatever breakOnError
        // is.
        if(!startResult.isSuccess()){
          String errMsg = startResult.getMessage();
          logger.fatal(errMsg);
          return new TaskResult(new IllegalStateException(errMsg));
        }
        logStart(workflowInfo, ++cnt, itResult);

        synchronized(this){
          // The loop guards against spurious wake-ups, since only processorFinished and
          // stopPerformed set finished; workflowInfo is then cleared so a later stop() leaves the
          // ended child alone.
          while(!finished)
            this.wait();
          workflowInfo = null;
        }
        logResult(returnedState);
        // Any end status other than FINISHED_OK, including a stopped run, counts as an error;
        // without breakOnError the loop goes on and the failure is reported only after all values
        // are used.
        if(!returnedState.getStatus().equals(EwfExecutionStatus.FINISHED_OK)){
          errorFlag = true;
          //check finished workflow status status
          if(breakOnError){
            break;
          }
        }
      }

      // Example: three values with the second one failing and breakOnError false means all three
      // run and the task fails; with breakOnError true the third is never started.
      if(errorFlag){
        logger.fatal(FAILURE_MESS);
        return new TaskResult(new Exception(FAILURE_MESS));
      } else{

        logger.info("Finished ok! ("+EwfLogTools.makeTimeSpentMsg(tc)+")");
        return TaskResult.OK_RESULT;
      }
    }

    @Override
    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t) {
      //NOP
    }

    @Override
    public void processorStarted(IEwfExecutionState state) {
      //NOP
    }

    @Override
    public void processorFinished(IEwfExecutionState state) {
      //only single thread is running a workflow anyway
      synchronized(this){
        // processorFinished and stopPerformed both record the end state and wake the run() thread.
        finished = true;
        returnedState = state;
        this.notifyAll();
      }
    }

    @Override
    public void stopInitiated() {
      //NOP
    }

    @Override
    public void stopPerformed(IEwfExecutionState state) {
      synchronized(this){
        finished = true;
        returnedState = state;
        this.notifyAll();
      }
    }

    @Override
    public void linkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
      //NOP
    }

    @Override
    public void stop() {
      synchronized (this) {
        // workflowInfo is null between children, so a stop with no child running sends nothing to
        // the service.
        if(workflowInfo != null) {
          invocationService.stopWorkflow(workflowInfo.getWorkflowInstanceId());
        }
      }
    }
  }

  /**
   * Starts a child for every iteration value without waiting, tracks the ids of children that have
   * not ended yet in a map, then waits until every tracked child has reported its end.
   */
  private class ParallelExecutionStrategy implements IEwfExecutionStrategy, IEwfTaskPlannerListener{
    /**
     * Keyed by instance id; the value is the invocation state at start and is used to find
     * DEFERRED runs. Guarded by this strategy's monitor.
     */
    private final Map<String, WorkflowInvocationState> invocatedWorkflowInstanceIdToState = new HashMap<String, WorkflowInvocationState>();
    //break flag - if set, deferred instances are removed while waiting for the running ones
    private boolean breakFlag;

    private boolean errorFlag;

    @Override
    public TaskResult run() throws InterruptedException, EwfExecutionStoppedException {
      IIterationValue itResult;
      int cnt = 0;

      while((itResult=it.nextValue())!=null){
        checkStop();
        synchronized (this) {
          WorkflowInvocationInfo invocationInfo = invocationService.runWorkflow(wfId, itResult.getValue(), this,
              context.getExecutionContext().getUserName());
          StartResult startResult = EwfTriggerWorkflowTask.startResult(invocationInfo, wfId);

          if(!startResult.isSuccess()){
            logger.fatal(startResult.getMessage());
            // A start failure sets breakFlag and errorFlag, so the task reports failure.
            breakFlag = true;
            // Iteration continues after a failed start, so later values are still started.
            errorFlag = true;
          } else {
            invocatedWorkflowInstanceIdToState.put(invocationInfo.getWorkflowInstanceId(), invocationInfo.getState());
            logStart(invocationInfo, ++cnt, itResult);
          }
        }
      }

      synchronized(this){
        //wait for currently running workflow if it exists
        boolean deferredRemoved = false;
        while(!invocatedWorkflowInstanceIdToState.isEmpty()){
          // Runs once, on the first pass after breakFlag is seen: deferred children are removed
          // from the queue and dropped from the map so the wait does not count on them, and any
          // that removeDeferred could not remove stay and are awaited.
          if(breakFlag && !deferredRemoved) {
            Iterator<Entry<String, WorkflowInvocationState>> it = invocatedWorkflowInstanceIdToState.entrySet().iterator();
            while(it.hasNext()) {
              Entry<String, WorkflowInvocationState> entry = it.next();
              if(WorkflowInvocationState.DEFERRED == entry.getValue()) {
                if(invocationService.removeDeferred(entry.getKey())) {
                  it.remove();
                }
              }
            }
            deferredRemoved = true;
          }
          // Woken by processorFinished or stopPerformed after they remove an id; the loop then
          // checks the map again and also breakFlag, which a callback may have set in the
          // meantime.
          this.wait();
        }
      }
      // errorFlag is set by a failed start, a finish other than FINISHED_OK, or any stop, whatever
      // breakOnError is.
      if(errorFlag){
        logger.fatal(FAILURE_MESS);
        return new TaskResult(new Exception(FAILURE_MESS));
      }else{
        logger.info("Finished ok! ("+EwfLogTools.makeTimeSpentMsg(tc)+")");
        return TaskResult.OK_RESULT;
      }
    }

    @Override
    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t) {
      //NOP
    }

    @Override
    public void processorStarted(IEwfExecutionState state) {
      //NOP
    }

    @Override
    public void processorFinished(IEwfExecutionState state) {
      synchronized(this){
        logResult(state);
        // Removing the id lets the wait finish once the map is empty; a failure with breakOnError
        // also sets breakFlag so that deferred siblings get removed.
        invocatedWorkflowInstanceIdToState.remove(state.getInstanceId());
        if(!state.getStatus().equals(EwfExecutionStatus.FINISHED_OK)){
          if(breakOnError){
            breakFlag = true;
          }
          errorFlag = true;
        }
        this.notifyAll();
      }

    }

    @Override
    public void stopInitiated() {
      //NOP
    }

    @Override
    public void stopPerformed(IEwfExecutionState state) {
      synchronized(this){
        logResult(state);
        invocatedWorkflowInstanceIdToState.remove(state.getInstanceId());
        // A stopped child always counts as an error, and it sets breakFlag only when breakOnError
        // is true.
        if(breakOnError){
          breakFlag = true;
        }
        errorFlag = true;
        this.notifyAll();
      }
    }

    @Override
    public void linkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
      // NOP
    }

    @Override
    public void stop() {
      synchronized (this) {
        // Iterates while holding the monitor, so callbacks on other threads cannot change the map
        // until every tracked child has been sent a stop.
        for(String workflowInstanceId : invocatedWorkflowInstanceIdToState.keySet()) {
          invocationService.stopWorkflow(workflowInstanceId);
        }
      }
    }

  }
}
