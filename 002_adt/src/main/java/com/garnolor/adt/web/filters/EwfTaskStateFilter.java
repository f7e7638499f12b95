/*
 * Builds a combo of every task status and keeps a task only when the status the provider reports
 * for its id matches the selected item. Items and tested values both use the prefix plus the
 * status name, so a status named X gives the value V_X.
 */
package com.garnolor.adt.web.filters;

import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.web.pages.WfTasksStep;

import java.util.ArrayList;
import java.util.List;

public class EwfTaskStateFilter extends AbstractComboFilter<IEwfTask, EwfTaskStatus[]>{
  public static final String ALL_VALUES = "STATES_ALL";
  private final TaskStatesProvider taskStatesProvider;

  /**
   * Constructor of {@link EwfTaskStateFilter}
   */
  public EwfTaskStateFilter(TaskStatesProvider taskStatesProvider, WfTasksStep.TaskFilterBean filter) {
    super(EwfTaskStatus.values(), filter.getTaskState(), ALL_VALUES);
    // This is assigned after super has already run collectItems; only adaptToComboValue needs the
    // provider, so collectItems must not use it.
    this.taskStatesProvider = taskStatesProvider;
  }

  @Override
  protected ComboItem[] collectItems(EwfTaskStatus[] statuses) {
    List<ComboItem> items = new ArrayList<AbstractComboFilter.ComboItem>();
    for (EwfTaskStatus status : statuses) {
      items.add(new ComboItem(status.name(), makeComboValue(status.name())));
    }
    // Inserted at index 0 after the loop so the all-states item is listed first.
    items.add(0, new ComboItem("$#wf.tasks.filter.states.allStates#$", ALL_VALUES));
    return items.toArray(new ComboItem[items.size()]);
  }

  private String makeComboValue(String stateName) {
    return DEFAULT_VALUE_PREFIX + stateName;
  }

  @Override
  protected String adaptToComboValue(IEwfTask entry) {
    EwfTaskStatus tpm = taskStatesProvider.getTaskState(entry.getId());
    return makeComboValue(tpm.name());
  }

  /**
   * Provider of ewf task statuses
   */
  public static interface TaskStatesProvider {
    EwfTaskStatus getTaskState(String taskId);
  }
}
