package com.garnolor.adt.web.filters;

/**
 * Interface of filter for elements
 */
public interface IEntryFilter<T> {

  /**
   * @return true if entry meets filter criteria and is selected
   */
  public boolean filterEntry(T entry);
}
