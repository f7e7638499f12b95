/*
 * Builds a combo of workflow task types and keeps a task only when the class name of its
 * executable matches the selected item. collectItems gathers the items from the workflow's tasks
 * during construction, and adaptToComboValue turns each tested task into the same prefixed
 * class-name value.
 */
package com.garnolor.adt.web.filters;

import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.web.pages.WfTasksStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EWfTaskTypeFilter extends {@link AbstractComboFilter}
 */
public class EWfTaskTypeFilter extends AbstractComboFilter<IEwfTask, WorkflowEntry> {

  public static final String ALL_VALUES = "TASK_ALL";

  /**
   * Constructor of {@link EWfTaskTypeFilter}
   */
  public EWfTaskTypeFilter(WorkflowEntry we, WfTasksStep.TaskFilterBean bean) {
    super(we, bean.getTaskType(), ALL_VALUES);
  }

  @Override
  public ComboItem[] collectItems(WorkflowEntry we) {
    Map<String, String> map = new HashMap<String, String>();
    // The map is keyed by the short label, so two classes with the same simple name in different
    // packages leave only the last one put. Being a HashMap, it gives no fixed order to the items
    // after the first.
    for (IEwfTask task : we.getWorkflow().getTasks()) {
      map.put(makeLabel(task.getExecutable().getClass().getName()), adaptToComboValue(task));
    }
    List<ComboItem> cItems = new ArrayList<ComboItem>();
    cItems.add(0, new ComboItem("$#wf.tasks.filter.tasks.allTasks#$", ALL_VALUES));
    for (Map.Entry<String, String> entry : map.entrySet()) {
      cItems.add(new ComboItem(entry.getKey(), entry.getValue()));
    }
    return cItems.toArray(new ComboItem[cItems.size()]);
  }

  @Override
  protected String adaptToComboValue(IEwfTask value) {
    return DEFAULT_VALUE_PREFIX + value.getExecutable().getClass().getName();
  }

  private String makeLabel(String className) {
    // For "com.a.MyTask" this gives "MyTask"; a name without a dot is returned unchanged.
    int last = className.lastIndexOf(".");
    if (last == -1)
      return className;
    else
      return className.substring(last + 1);
  }
}
