/*
 * Sorts executions by start time, newest first. A null execution or a null start date counts as
 * time 0, so such entries sort after any execution with a later start.
 */
package com.garnolor.adt.utils;

import com.garnolor.adt.core.IEwfExecution;

import java.util.Comparator;
import java.util.Date;

/**
 * Compare based on start date, newest first
 */
public class StartDateInstanceComparator implements Comparator<IEwfExecution> {
  
  public static final StartDateInstanceComparator INSTANCE = new StartDateInstanceComparator();
  
  @Override
  public int compare(IEwfExecution o1, IEwfExecution o2) {
    
    long date1 = 0;
    
    if (o1 != null) {
      Date d = o1.getStarted();
      if (d != null) {
        date1 = d.getTime();
      }
    }
    
    long date2 = 0;
    
    if (o2 != null) {
      Date d = o2.getStarted();
      if (d != null) {
        date2 = d.getTime();
      }
    }
    
    // The order is reversed: a later o2 returns a positive value so o2 comes first. For example,
    // o1 at 1000 and o2 at 2000 gives 1.
    if (date2 > date1) {
      return 1;
    }
    
    if (date2 < date1) {
      return -1;
    }
    return 0;
  }
  
}
