/*
 * Records one workflow run into a shared WorkflowPersistModel and writes that model to an
 * IStateStorage on a background thread after each change. setExecution must be called before
 * handleProcessorStarted, because handleProcessorStarted builds the task list from the workflow
 * and reads each task's status from the execution. Later task, link and stop events find tasks by
 * id in that model, change them, then call storeModel. StoreScheduler lets only one writer thread
 * run at a time and turns requests made during a write into one follow-up write.
 * handleProcessorFinished schedules a last store and then blocks until no write is running or
 * pending.
 */
package com.garnolor.adt.model.persistence;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.tools.IOUtils;
import com.garnolor.adt.variables.IEwfVariableReadSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This implementation includes also serialisation of the model.
 */
public abstract class BaseWorkflowInstancePersister implements IWorkflowInstancePersister
{
  protected final WorkflowPersistModel model;

  protected final IStateStorage storage;

  protected final IEwfExecutionWorkflow workflow;
  
  /**
   * Created once per persister, so every event of this run shares the same writer state.
   */
  private final StoreScheduler storeScheduler = new StoreScheduler();
  
  private final ILogger logger;
  
  /**
   * Set through setExecution and read by setupBaseModel and handleProcessorStarted, so it must be
   * set before the run starts.
   */
  private IEwfExecution execution;
  
  /**
   * Assigned in handleProcessorStarted. varsToArray and handleTaskFinished read variables through
   * it, so neither works before the run has started.
   */
  IEwfVariableReadSupport support;

  
  
  /**
   * The body of each writer thread. It writes the live model, whose accessors are synchronized,
   * rather than a copy.
   */
  private class StoreRunner implements Runnable
  {
    private StoreScheduler scheduler;
    
    private StoreRunner(StoreScheduler scheduler)
    {
      super();
      this.scheduler = scheduler;
    }

    public void run()
    {
      try
      {
        long t = System.currentTimeMillis();
        storage.store(model);
        logger.debug("saving state-model took: " + (System.currentTimeMillis() - t));
      }
      catch (IOException e)
      {
        // This exception is thrown on the writer thread, so it never reaches whoever called
        // storeModel.
        throw new IllegalStateException("Cannot update storage file: " + e.getMessage());
      }
      finally
      {
        // Runs even when the store fails. Without it inProgress would stay true, later requests
        // would only set scheduled, and join would wait forever.
        scheduler.saveDone();
      }
    }    
  }
  
  /**
   * Runs at most one store at a time; requests arriving meanwhile are merged into one further store.
   */
  private class StoreScheduler
  {
    private StoreRunner runner;
    
    /**
     * True while a writer thread is running; only that thread clears it, through saveDone.
     */
    boolean inProgress = false;
    
    /**
     * True when a request came in during a running write. Any number of such requests, for example
     * three events during one slow write, lead to a single extra write.
     */
    boolean scheduled = false;
    
    /**
     * Only the caller that moves inProgress from false to true starts a thread; every other caller
     * just leaves scheduled set for the running writer to pick up.
     */
    public void schedule()
    {
      synchronized(this)
      {
        scheduled = true;
        if (inProgress)
          return;
        inProgress = true;
        scheduled = false;
      }
      
      new Thread(runner, "WF State saver").start();
    }
    
    /**
     * Called by the finishing writer. If a request is pending, it chains straight into another
     * write while still holding the lock. Waiters are notified only when nothing is left, so join
     * wakes after the last chained write.
     */
    private void saveDone()
    {
      synchronized(this)
      {
        inProgress = false;
        if (scheduled)
          schedule();
        else
          this.notifyAll();
      }

    }
    
    /**
     * Waits until no write is running and none is pending. An interrupt does not end the wait; the
     * loop checks the flags again.
     */
    private void join()
    {
      logger.debug("waiting for writer to finish");
      synchronized(this)
      {
        while(true)
        {
          if (!inProgress && !scheduled)
          {
            logger.debug("writer done, returning");
            return;
          }
          
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
          }
        }        
      }
    }
    
    private StoreScheduler()
    {
      // One runner serves every thread this scheduler starts; it keeps a reference back here so it
      // can call saveDone.
      this.runner = new StoreRunner(this);
    }
  }
  
  public BaseWorkflowInstancePersister(IStateStorage storage, IEwfExecutionWorkflow workflow, WorkflowPersistModel model, ILogger logger)
  {
    this.storage = storage;
    this.workflow = workflow;
    this.model = model;
    // The logger is a sub-logger of the one passed in, so store timings and join messages carry
    // their own label.
    this.logger = logger.createSubLogger("WF persister");
  }
  
  public void setExecution(IEwfExecution execution)
  {
    this.execution = execution;
  }
  
  public WorkflowPersistModel getModel()
  {
    return model;
  }
  
  /**
   * Takes a snapshot of the current workflow variables, one VariableModel per name that support
   * lists. If no variables are listed, the result is an empty array.
   */
  protected WorkflowPersistModel.VariableModel[] varsToArray()
  {
    List<WorkflowPersistModel.VariableModel> lVars = new ArrayList<WorkflowPersistModel.VariableModel>();
    for(String varName : support.listVariableNames())    
    {
      VarValue value = support.getVariableValue(varName);
      lVars.add(new WorkflowPersistModel.VariableModel(varName, value));
    }
    return lVars.toArray(new WorkflowPersistModel.VariableModel[lVars.size()]);    
  }
  
  public abstract Date getWorkflowLastModification();
  
  public abstract String getWorkflowId();
  
  /**
   * Builds one WorkflowTaskPersistModel per workflow task, holding the task's current execution
   * status. Each compensation task gets its own entry marked NOT_RUN. A null or empty compensation
   * list gives an empty array, never null. The task array's order comes from the HashSet, not from
   * the workflow's task order.
   */
  protected void setupBaseModel(WorkflowPersistModel model)
  {
    model.setWfVariables(varsToArray());
    model.setWorkflowId(getWorkflowId());
    model.setWfTimestamp(getWorkflowLastModification());
    Set<TaskPersistModel> tasks = new HashSet<TaskPersistModel>();
    
    for(IEwfTask task : workflow.getTasks())
    {
      WorkflowTaskPersistModel wfTaskState = new WorkflowTaskPersistModel();
      wfTaskState.setId(task.getId());
      wfTaskState.setState(execution.getTaskState(task).getStatus());
      
      IEwfTask[] cTasks = task.getCompensationTasks();
      List<TaskPersistModel> pCompStates = new ArrayList<TaskPersistModel>();
      if (cTasks != null && cTasks.length > 0)
      {
        for(IEwfTask cTask : cTasks)
        {
          TaskPersistModel cTaskState = new TaskPersistModel();
          cTaskState.setId(cTask.getId());
          cTaskState.setState(EwfTaskStatus.NOT_RUN);
          pCompStates.add(cTaskState);
        }
      }      
      wfTaskState.setCompensationStates(pCompStates.toArray(new TaskPersistModel[pCompStates.size()]));
      tasks.add(wfTaskState);
    }
    model.setTasks(tasks.toArray(new WorkflowTaskPersistModel[tasks.size()]));
  }
  
  /**
   * The id may name a main task or a compensation task, since findTaskModel searches both. The id
   * must already be in the model built by setupBaseModel.
   */
  private TaskPersistModel setTaskToState(String id, EwfTaskStatus state)
  {
    TaskPersistModel taskState = model.findTaskModel(id);
    taskState.setState(state);
    return taskState;
  }
  
  /**
   * Prints the full trace into an in-memory buffer and decodes it with the platform default
   * charset. If flushing throws IOException, only the throwable's message is returned.
   */
  private String stackTraceToString(Throwable t)
  {
    OutputStream os = new ByteArrayOutputStream();
    try
    {
      PrintStream ps = new PrintStream(os);
      try
      {
        t.printStackTrace(ps);
        ps.flush();
      }
      finally
      {
        IOUtils.safeStreamClose(ps);
      }
      os.flush();
      return os.toString();
    }
    catch (IOException ex)
    {
      return t.getMessage();
    }
    finally
    {
      IOUtils.safeStreamClose(os);
    }
  }
  
  /**
   * Returns without waiting. The write happens on a scheduler thread, and the scheduler does its
   * own locking.
   */
  public synchronized void storeModel()
  {
    storeScheduler.schedule();
  }
  
  private void handleTaskFailed(String id, Throwable t)
  {
    TaskPersistModel taskState = setTaskToState(id, EwfTaskStatus.FINISHED_FAILURE);
    taskState.setStopped(new Date());
    taskState.setException(stackTraceToString(t));
    storeModel();    
  }
  
  private void handleTaskFinished(String id)
  {
    TaskPersistModel taskState = setTaskToState(id, EwfTaskStatus.FINISHED_OK);
    taskState.setStopped(new Date());
    // These task variables are appended to the model's existing ones, not merged, so a second
    // finish for the same id stores its variables again.
    Set<WorkflowPersistModel.TaskVariableModel> taskvars = new HashSet<WorkflowPersistModel.TaskVariableModel>();
    for(Map.Entry<String, VarValue> var : support.getTaskVariables(id).entrySet())
    {
      VarValue value = var.getValue();
      taskvars.add(new WorkflowPersistModel.TaskVariableModel(id, var.getKey(), value));
    }
    model.addTaskVariables(taskvars.toArray(new WorkflowPersistModel.TaskVariableModel[taskvars.size()]));
    storeModel();
  }
  
  private void handleTaskInQueue(String id)
  {
    setTaskToState(id, EwfTaskStatus.IN_QUEUE);
    storeModel();
  }

  private void handleTaskStarted(String id)
  {
    TaskPersistModel taskState = setTaskToState(id, EwfTaskStatus.RUNNING);
    taskState.setStarted(new Date());
    storeModel();    
  }  
  
  /**
   * Statuses with no extra data only update the task's status. RUNNING also records the start
   * time; FINISHED_OK records the stop time and task variables; FINISHED_FAILURE records the stop
   * time and stack trace of t. Any status not listed here leaves the model untouched and schedules
   * no store.
   */
  public void handleTaskStateChanged(String id, EwfTaskStatus newState, Throwable t)
  {
    switch(newState)
    {
      case NOT_RUN:
      case SKIPPED:
      case SKIPPED_FAILURE:
      case WAITING:
        setTaskToState(id, newState);
        storeModel();
      break;
      case IN_QUEUE:
        handleTaskInQueue(id);
      break;
      case FINISHED_FAILURE:
        handleTaskFailed(id, t);
      break;
      case FINISHED_OK:
        handleTaskFinished(id);
      break;
      case RUNNING:
        handleTaskStarted(id);
      break;
    }    
  }
  
  /**
   * The join makes this the one handler that blocks: it returns only after the final status has
   * been written, including any write chained behind it.
   */
  public void handleProcessorFinished(IEwfExecutionState state, Date date)
  {
    model.setStopped(date);
    model.setState(state.getStatus());
    model.setFinalState(state.getFinalStateResult());
    storeModel();
    storeScheduler.join();
  }
  
  public void handleProcessorStarted(IEwfExecutionState state, Date date)
  {
    // support must be set before setupBaseModel, because varsToArray reads variables through it.
    support = state.getVariableSupport();
    setupBaseModel(model);
    model.setStarted(date);
    model.setState(EwfExecutionStatus.RUNNING);
    model.setForcedResume(execution.isForcedResume());
    storeModel();
  }
  
  public void handleStopPerformed(EwfExecutionStatus state)
  {
    model.setStopped(new Date());
    model.setState(state);
    storeModel();
  }
  
  public void handleStopInitiated()
  {
    model.setState(EwfExecutionStatus.STOPPING);
    storeModel();
  }

  @Override
  public void handleLinkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation)
  {
    // A later evaluation for the same source and target replaces the earlier one.
    model.addLinkEvaluation(sourceId, targetId, evaluation);
    storeModel();
  }
}
