package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfGroup;
import com.garnolor.adt.core.IEwfTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Iterates over the tasks of a workflow group by group, in the given order within each group; the
 * tasks of no group come last, in a group with an empty name. getCurrentGroup gives the group of
 * the task returned last.
 */
public class GroupTaskIterator implements Iterator<IEwfTask> {

	private final List<IEwfGroup> groups = new ArrayList<IEwfGroup>();
	private final List<IEwfTask[]> groupTasks = new ArrayList<IEwfTask[]>();
	private int groupIndex;
	private int taskIndex;
	private IEwfGroup currentGroup;

	public GroupTaskIterator(IEwfExecutionWorkflow workflow, Comparator<IEwfTask> comparator) {
		// Tasks of any group are collected so the last group holds only tasks no group lists. A
		// task in two groups is returned once for each.
		Set<IEwfTask> grouped = new HashSet<IEwfTask>();
		for (IEwfGroup group : workflow.getGroups()) {
			add(group, group.getTasks(), comparator);
			grouped.addAll(Arrays.asList(group.getTasks()));
		}
		List<IEwfTask> rest = new ArrayList<IEwfTask>();
		for (IEwfTask task : workflow.getTasks()) {
			if (!grouped.contains(task)) {
				rest.add(task);
			}
		}
		final IEwfTask[] restTasks = rest.toArray(new IEwfTask[rest.size()]);
		// The rest group is added even when empty; hasNext skips empty groups.
		add(new IEwfGroup() {
			@Override
			public String getName() {
				return "";
			}

			@Override
			public IEwfTask[] getTasks() {
				return restTasks;
			}
		}, restTasks, comparator);
	}

	private void add(IEwfGroup group, IEwfTask[] tasks, Comparator<IEwfTask> comparator) {
		// Sorts a copy, so the group's own array keeps its order.
		IEwfTask[] sorted = tasks.clone();
		Arrays.sort(sorted, comparator);
		groups.add(group);
		groupTasks.add(sorted);
	}

	@Override
	public boolean hasNext() {
		// Steps past used-up and empty groups, resetting taskIndex for each new group.
		while (groupIndex < groupTasks.size() && taskIndex >= groupTasks.get(groupIndex).length) {
			groupIndex++;
			taskIndex = 0;
		}
		return groupIndex < groupTasks.size();
	}

	@Override
	public IEwfTask next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Set only by next, so getCurrentGroup is null before the first call.
		currentGroup = groups.get(groupIndex);
		return groupTasks.get(groupIndex)[taskIndex++];
	}

	public IEwfGroup getCurrentGroup() {
		return currentGroup;
	}
}
