/*
 * Holds the stored state of one task: its id, status, start and stop times, and failure text.
 * Every setter marks the element changed, so a caller can see whether it was touched since
 * markClean.
 */
package com.garnolor.adt.model.persistence;

import com.garnolor.adt.core.EwfTaskStatus;

import java.util.Date;

/**
 * A model representing the state of a single task performed (could be processed or the compensation).
 */
public class TaskPersistModel extends PersistedElementBase
{
  private String id;
  
  private Date started;
  
  private Date stopped;
  
  private EwfTaskStatus state;
  
  private String exception;

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
    markChanged();
  }

  public Date getStarted()
  {
    return started;
  }

  public void setStarted(Date started)
  {
    this.started = started;
    markChanged();
  }

  public Date getStopped()
  {
    return stopped;
  }

  public void setStopped(Date stopped)
  {
    this.stopped = stopped;
    markChanged();
  }

  public EwfTaskStatus getState()
  {
    return state;
  }

  public void setState(EwfTaskStatus state)
  {
    this.state = state;
    markChanged();
  }

  public String getException()
  {
    return exception;
  }

  public void setException(String exception)
  {
    this.exception = exception;
    markChanged();
  }

  /**
   * Copies through the setters, so the copy is marked changed. The Date objects are passed by
   * reference to the copy, not cloned.
   */
  public void setupCopy(TaskPersistModel copy)
  {
    copy.setId(this.id);
    copy.setStarted(this.started);
    copy.setStopped(this.stopped);
    copy.setState(this.state);
    copy.setException(this.exception);    
  }
}
