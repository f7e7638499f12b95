package com.garnolor.adt.model.persistence;

/**
 * Base class for persisted elements. It allows to detect modifications.
 */
public abstract class PersistedElementBase
{
  /**
   * Starts out true, so a newly created element counts as unsaved until markClean() is called.
   */
  private boolean changed = true;
  
  protected void markChanged()
  {
    changed = true;
  }
  
  /**
   * Expected to be called once the element has been written, so that later setter calls mark it as
   * changed again.
   */
  public void markClean()
  {
    changed = false;
  }
  
  public boolean isChanged()
  {
    return changed;
  }
}
