/*
 * Holds the whole stored record of one workflow run: ids, timing, status, host details, workflow
 * and task variables, per-task states with their compensation entries, and link evaluations. Its
 * accessors are synchronized, so the thread firing events and the writer thread work on the same
 * values under one lock. Each nested element tracks its own changed flag; markAllClean resets the
 * model and all nested elements together. makeCopy returns a separate model whose nested elements
 * are new objects.
 */
package com.garnolor.adt.model.persistence;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.variables.VarValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model representing a single workflow in the data store.
 */
public class WorkflowPersistModel extends PersistedElementBase
{
  private String id;

  private String workflowId;

  private Date wfTimestamp;
  
  private Date started;

  private Date stopped;

  private EwfExecutionStatus state;
  
  private String resumedId;
  
  private String details;
  
  private boolean forcedResume;
  
  /**
   * Workflow 'successful' flag.
   */
  private Boolean finalState;
  
  /**
   * Host name part of the model.
   */
  private String hostName;
  
  /**
   * Host address part of the model.
   */
  private String hostAddress;
  
  /**
   * Host port part of the model.
   */
  private Integer hostPort;
  
  private boolean configChanged;

  private WorkflowTaskPersistModel[] tasks;

  private VariableModel[] wfVariables;
  
  private TaskVariableModel[] taskVariables;
  
  /**
   * Keyed by makeLinkKey, so each source and target pair holds one evaluation.
   */
  private Map<String, LinkEvaluationModel> linkMap = new HashMap<>();
  
  private boolean removed;
  
  public synchronized void markRemoved()
  {
    removed = true;
  }
  
  public synchronized boolean isRemoved()
  {
    return removed;
  }
  
  public synchronized void setConfigChanged(boolean configChanged)
  {
    this.configChanged = configChanged;
    markChanged();
  }
  
  public synchronized boolean isConfigChanged()
  {
    return configChanged;
  }

  public synchronized Date getStarted()
  {
    return started;
  }

  public synchronized void setStarted(Date started)
  {
    this.started = started;
    markChanged();
  }

  public synchronized Date getStopped()
  {
    return stopped;
  }

  public synchronized void setStopped(Date stopped)
  {
    this.stopped = stopped;
    markChanged();
  }

  public synchronized EwfExecutionStatus getState()
  {
    return state;
  }

  public synchronized void setState(EwfExecutionStatus state)
  {
    this.state = state;
    markChanged();
  }

  public synchronized WorkflowTaskPersistModel[] getTasks()
  {
    return tasks;
  }

  public synchronized void setTasks(WorkflowTaskPersistModel[] tasks)
  {
    this.tasks = tasks;
  }

  /**
   * Checks each main task first, then that task's compensation entries, in array order, and
   * returns the first id match. It returns null when no tasks are set or nothing matches. For
   * example, with tasks a (compensation a1) and b, asking for a1 returns a1 before b is checked.
   */
  public synchronized TaskPersistModel findTaskModel(String id)
  {
    if (tasks != null)
    {
      for (WorkflowTaskPersistModel task : tasks)
      {
        if (task.getId() != null && task.getId().equals(id))
        {
          return task;
        }
        
        TaskPersistModel[] cTasks = task.getCompensationStates();
        if (cTasks != null)
        {
          for (TaskPersistModel cTask : cTasks)
          {
            if (cTask.getId() != null && cTask.getId().equals(id))
            {
              return cTask;
            }
          }
        }
      }
    }

    return null;
  }

  public synchronized String getWorkflowId()
  {
    return workflowId;
  }

  public synchronized void setWorkflowId(String workflowId)
  {
    this.workflowId = workflowId;
    markChanged();
  }

  public synchronized Date getWfTimestamp()
  {
    return wfTimestamp;
  }

  public synchronized void setWfTimestamp(Date wfTimestamp)
  {
    this.wfTimestamp = wfTimestamp;
  }

  public synchronized VariableModel[] getWfVariables()
  {
    return wfVariables;
  }

  public synchronized void setWfVariables(VariableModel[] variables)
  {
    this.wfVariables = variables;
  }
  
  public synchronized String getDetails()
  {
    return details;
  }
  
  public synchronized void setDetails(String details)
  {
    this.details = details;
    markChanged();
  }
  
  public synchronized TaskVariableModel[] getTaskVariables()
  {
    return taskVariables;
  }
  
  public synchronized void setTaskVariables(TaskVariableModel[] taskVariables)
  {
    this.taskVariables = taskVariables;
  }
  
  public synchronized String getResumedId()
  {
    return resumedId;
  }
  
  public synchronized void setResumedId(String resumedId)
  {
    this.resumedId = resumedId;
    markChanged();
  }
  
  public synchronized String getId()
  {
    return id;
  }
  
  public synchronized void setId(String id)
  {
    this.id = id;
    markChanged();
  }
  
  public synchronized boolean isForcedResume()
  {
    return forcedResume;
  }
  
  public synchronized void setForcedResume(boolean forcedResume)
  {
    this.forcedResume = forcedResume;
    markChanged();
  }
  
  public synchronized String getHostName()
  {
    return hostName;
  }
  
  public synchronized void setHostName(String hostName)
  {
    this.hostName = hostName;
    markChanged();
  }
  
  public synchronized String getHostAddress()
  {
    return hostAddress;
  }
  
  public synchronized void setHostAddress(String hostAddress)
  {
    this.hostAddress = hostAddress;
    markChanged();
  }
  
  public synchronized Integer getHostPort()
  {
    return hostPort;
  }
  
  public synchronized void setHostPort(Integer hostPort)
  {
    this.hostPort = hostPort;
    markChanged();
  }
  
  /**
   * Builds a new array holding the old variables followed by the new ones. A null or empty
   * argument returns early and leaves the array unchanged.
   */
  public synchronized void addTaskVariables(TaskVariableModel[] newVariables)
  {
    if (newVariables == null || newVariables.length == 0)
      return;
    
    List<TaskVariableModel> vars = new ArrayList<TaskVariableModel>();
    if (taskVariables != null)
    {
      vars.addAll(Arrays.asList(taskVariables));
    }
    
    if (newVariables != null)
    {
      vars.addAll(Arrays.asList(newVariables));
    }
    
    setTaskVariables(vars.toArray(new TaskVariableModel[vars.size()]));    
  }
  
  /**
   * Joins the two ids with an underscore; for example, source a and target b give the key a_b.
   */
  private String makeLinkKey(String sourceId, String targetId)
  {
    return sourceId + "_" + targetId;
  }
  
  public synchronized void addLinkEvaluation(String sourceId, String targetId, EwfLinkEvaluation linkEvaluation)
  {
    LinkEvaluationModel le = new LinkEvaluationModel(sourceId, targetId, linkEvaluation);
    String key = makeLinkKey(sourceId, targetId);
    linkMap.put(key, le);    
  }
  
  /**
   * The array's order follows HashMap iteration, not the order in which evaluations were added.
   */
  public synchronized LinkEvaluationModel[] getLinkEvaluations()
  {
    Collection<LinkEvaluationModel> vals = linkMap.values();
    return vals.toArray(new LinkEvaluationModel[0]);
  }
  
  /**
   * The map is cleared first, so passing null or an empty array leaves the model with no
   * evaluations.
   */
  public synchronized void setLinkEvaluations(LinkEvaluationModel[] evaluations)
  {
    linkMap.clear();
    if (evaluations == null || evaluations.length == 0)
      return;
    
    for(LinkEvaluationModel le : evaluations)
    {
      linkMap.put(makeLinkKey(le.getFrom(), le.getTo()), le);
    }
  }
  
  public synchronized LinkEvaluationModel findLinkEvaluation(String sourceId, String targetId)
  {
    return linkMap.get(makeLinkKey(sourceId, targetId));
  }
  
  /**
   * Clears the changed flag on the model and on every workflow variable, task variable, task,
   * compensation entry and link evaluation it holds.
   */
  public synchronized void markAllClean()
  {
    markClean();
    if (wfVariables != null)
    {
      for(VariableModel model : wfVariables)
      {
        model.markClean();
      }
    }
    
    if (taskVariables != null)
    {
      for(TaskVariableModel model : taskVariables)
      {
        model.markClean();
      }
    }
    
    if (tasks != null)
    {
      for(WorkflowTaskPersistModel model : tasks)
      {
        model.markAllClean();
      }
    }
    
    for(LinkEvaluationModel model : linkMap.values())
    {
      model.markClean();
    }
  }
  
  
  /**
   * Representation of a single variable stored in the storage (workflow or task variable).
   */
  public static class VariableModel extends PersistedElementBase
  {
    private String name;

    private VarValue value;

    public VariableModel(String name, VarValue value)
    {
      this.name = name;
      this.value = value;
    }

    /**
     * Parses the stored text form through VarValue.fromSerialized; getSerializedValue gives the
     * text form back.
     */
    public VariableModel(String name, String value)
    {
      this.name = name;
      this.value = VarValue.fromSerialized(value);     
    }

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
      markChanged();
    }

    public VarValue getValue()
    {
      return value;
    }

    public void setValue(VarValue value)
    {
      this.value = value;
      markChanged();
    }

    public String getSerializedValue()
    {
      return value.toSerialized();      
    }
    
    /**
     * The copy gets the same VarValue reference and starts with its changed flag set.
     */
    public VariableModel makeCopy()
    {
      return new VariableModel(name, value);
    }
  }

  /**
   * Representation of the variable related to a task. 
   */
  public static class TaskVariableModel extends VariableModel
  {
    /**
     * Holds whatever was passed as id; the persister passes the task id.
     */
    private String taskName;
    
    public TaskVariableModel(String id, String name, VarValue value)
    {
      super(name, value);
      this.taskName = id;
    }
    
    public TaskVariableModel(String id, String name, String value)
    {
      super(name, value);
      this.taskName = id;      
    }
    
    public void setTaskName(String name)
    {
      taskName = name;
      markChanged();
    }
    
    public String getTaskName()
    {
      return taskName;
    }

    /**
     * Overridden so the copy keeps the task name along with the name and value.
     */
    @Override
    public TaskVariableModel makeCopy()
    {
      return new TaskVariableModel(getTaskName(), getName(), getValue());
    }    
  }
  
  /**
   * Copies the scalar fields through the setters, then rebuilds each variable, link evaluation and
   * task through its own makeCopy, so the copy's nested elements are new objects. Null variable or
   * task arrays stay null in the copy.
   */
  public synchronized WorkflowPersistModel makeCopy()
  {
    WorkflowPersistModel result = new WorkflowPersistModel();
    result.setId(getId());
    result.setWorkflowId(getWorkflowId());
    result.setWfTimestamp(getWfTimestamp());
    result.setStarted(getStarted());
    result.setStopped(getStopped());
    result.setState(getState());
    result.setResumedId(getResumedId());
    result.setDetails(getDetails());
    result.setForcedResume(isForcedResume());
    result.setFinalState(getFinalState());
    result.setConfigChanged(isConfigChanged());
    result.setHostName(getHostName());
    result.setHostAddress(getHostAddress());
    result.setHostPort(getHostPort());
    
    VariableModel[] cWfVariables = null;
    if (wfVariables != null)
    {
      cWfVariables = new VariableModel[wfVariables.length];
      for(int i = 0; i < wfVariables.length; i++)
      {
        cWfVariables[i] = wfVariables[i].makeCopy();
      }
    }
    result.setWfVariables(cWfVariables);
    
    TaskVariableModel[] cTaskVars = null;
    if (taskVariables != null)
    {
      cTaskVars = new TaskVariableModel[taskVariables.length];
      for(int i = 0; i < cTaskVars.length; i++)
      {
        cTaskVars[i] = taskVariables[i].makeCopy();
      }
    }
    result.setTaskVariables(cTaskVars);
    
    Map<String, LinkEvaluationModel> cLinkMap = new HashMap<>();
    for(Map.Entry<String, LinkEvaluationModel> entry : linkMap.entrySet())
    {
      cLinkMap.put(entry.getKey(), entry.getValue().makeCopy());
    }
    result.linkMap.putAll(cLinkMap);
    
    WorkflowTaskPersistModel[] cTasks = null;
    if (tasks != null)
    {
      cTasks = new WorkflowTaskPersistModel[tasks.length];
      for(int i = 0; i < tasks.length; i++)
        cTasks[i] = tasks[i].makeCopy();
    }
    result.setTasks(cTasks);
    
    return result;
  }

  public synchronized Boolean getFinalState()
  {
    return finalState;
  }

  public synchronized void setFinalState(Boolean finalState)
  {
    this.finalState = finalState;
  }
  
  /**
   * True only when the status is FINISHED_FAILURE and the configuration is not marked changed; for
   * example, a FINISHED_OK run returns false.
   */
  public boolean isResumable()
  {
    return !isConfigChanged() && EwfExecutionStatus.FINISHED_FAILURE.equals(getState());
  }
}
