package com.garnolor.adt.web.filters.paging;

/**
 * IEntryPresenter interface
 */
public interface IEntryPresenter<T> {
  
  /**
   * Presents an entry
   */
  public void presentEntry(T entry);
}
