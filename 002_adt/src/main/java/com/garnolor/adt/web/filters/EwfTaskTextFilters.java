package com.garnolor.adt.web.filters;

import com.garnolor.adt.core.IEwfTask;

/**
 * EwfTaskTextFilters contains two static classes for filtering IEwfTask elements
 */
public class EwfTaskTextFilters {
  /**
   * Filters by task id, matched as a whole-value wildcard.
   */
  public static class EwfTaskIdFilter extends AbstractTextFilter<IEwfTask> {

    /**
     * Constructor of {@link EwfTaskIdFilter}
     */
    public EwfTaskIdFilter(String template) {
      super(template);
    }

    @Override
    public String extractFilterValue(IEwfTask task) {
      return task.getId();
    }
  }

  /**
   * Filters by task name; tasks with a null name always pass.
   */
  public static class EwfTaskNameFilter extends AbstractTextFilter<IEwfTask> {

    /**
     * Constructor of {@link EwfTaskNameFilter}
     */
    public EwfTaskNameFilter(String template) {
      super(template);
    }

    @Override
    public String extractFilterValue(IEwfTask task) {
      return task.getName();
    }
  }
}
