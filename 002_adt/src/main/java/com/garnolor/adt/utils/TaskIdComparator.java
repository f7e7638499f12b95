/*
 * Orders tasks by the natural ordering of their IDs through one shared instance.
 */
package com.garnolor.adt.utils;

import com.garnolor.adt.core.IEwfTask;

import java.util.Comparator;

/**
 * Compare tasks by ID
 */
public class TaskIdComparator implements Comparator<IEwfTask> {
  
  public static final TaskIdComparator INSTANCE = new TaskIdComparator();
  
  @Override
  public int compare(IEwfTask o1, IEwfTask o2) {
    // Needs both tasks and both IDs to be non-null; otherwise this call throws.
    return o1.getId().compareTo(o2.getId());
  }
  
}
