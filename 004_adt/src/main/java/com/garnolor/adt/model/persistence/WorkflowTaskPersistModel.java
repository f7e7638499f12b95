/*
 * Adds compensation task states to a stored main task. markAllClean clears the flags on the task
 * and each compensation entry; makeCopy copies the task through setupCopy and gives each
 * compensation entry a new TaskPersistModel.
 */
package com.garnolor.adt.model.persistence;

/**
 * Representation of the task (stop/start times, status, compensation status) in the storage.
 */
public class WorkflowTaskPersistModel extends TaskPersistModel
{
  private TaskPersistModel[] compensationStates;

  public TaskPersistModel[] getCompensationStates()
  {
    return compensationStates;
  }

  public void setCompensationStates(TaskPersistModel[] compensationStates)
  {
    this.compensationStates = compensationStates;
    markChanged();
  }
  
  public void markAllClean()
  {
    markClean();
    if (compensationStates != null)
    {
      for(TaskPersistModel model : compensationStates)
      {
        model.markClean();
      }
    }
  }
  
  /**
   * A null compensation array stays null in the copy; otherwise each entry is copied into a new
   * TaskPersistModel in the same order.
   */
  public WorkflowTaskPersistModel makeCopy()
  {
    WorkflowTaskPersistModel result = new WorkflowTaskPersistModel();
    setupCopy(result);
    if (compensationStates != null)
    {
      TaskPersistModel[] cComp = new TaskPersistModel[compensationStates.length];
      
      for(int i = 0; i < compensationStates.length; i++)
      {
        TaskPersistModel tpm = new TaskPersistModel();
        compensationStates[i].setupCopy(tpm);
        cComp[i] = tpm;
      }
      
      result.setCompensationStates(cComp);      
    }
    
    return result;
  }
}
