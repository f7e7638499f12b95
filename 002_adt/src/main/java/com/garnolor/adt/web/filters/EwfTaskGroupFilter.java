/*
 * Builds a combo of the workflow's group names and keeps a task only when the group that gti
 * currently points at matches the selected item. Items come from the workflow during construction;
 * the tested value comes from the iterator, not from the task.
 */
package com.garnolor.adt.web.filters;

import com.garnolor.adt.core.IEwfGroup;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.web.pages.GroupTaskIterator;
import com.garnolor.adt.web.pages.WfTasksStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * EwfTaskGroupFilter extends {@link AbstractComboFilter}
 */
public class EwfTaskGroupFilter extends AbstractComboFilter<IEwfTask, WorkflowEntry> {
  public static final String ALL_VALUES = "GRP_ALL";

  public GroupTaskIterator gti;

  /**
   * Constructor of {@link EwfTaskGroupFilter}
   */
  public EwfTaskGroupFilter(WorkflowEntry we, WfTasksStep.TaskFilterBean bean, GroupTaskIterator gti) {
    super(we, bean.getTaskGroup(), ALL_VALUES);
    this.gti = gti;
  }

  @Override
  public ComboItem[] collectItems(WorkflowEntry we) {
    IEwfGroup[] groups = we.getWorkflow().getGroups();
    // The TreeSet sorts the names and drops duplicates; when the workflow has no groups, only the
    // two fixed items remain.
    Set<String> names = new TreeSet<String>();
    if (groups != null) {
      for (IEwfGroup group : groups) {
        names.add(group.getName());
      }
    }
    List<ComboItem> list = new ArrayList<ComboItem>();
    for (String group : names) {
      list.add(new ComboItem(group, DEFAULT_VALUE_PREFIX + group));
    }
    list.add(0, new ComboItem("$#wf.tasks.filter.groups.allGroups#$", ALL_VALUES));
    list.add(1, new ComboItem("$#wf.tasks.filter.groups.noGroup#$", DEFAULT_VALUE_PREFIX));
    return list.toArray(new ComboItem[list.size()]);
  }

  @Override
  protected String adaptToComboValue(IEwfTask task) {
    // The task argument is ignored, so filterEntry gives a correct result only while gti is
    // positioned on the group of the task being tested.
    IEwfGroup group = gti.getCurrentGroup();
    return DEFAULT_VALUE_PREFIX + group.getName();
  }

}
