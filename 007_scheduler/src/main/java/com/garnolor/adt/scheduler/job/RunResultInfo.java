/*
 * Records the outcome of one job run: when it ran, which action it started, its RunResult and a
 * free-text description. The base class reports itself finished at once and counts any state other
 * than ERROR as success. Subclasses override both checks to follow work that goes on after run
 * returns. DATE_COMPARATOR sorts records newest first.
 */
package com.garnolor.adt.scheduler.job;

import java.util.Comparator;
import java.util.Date;

public class RunResultInfo {

  public static Comparator<RunResultInfo> DATE_COMPARATOR = new DateDownComparator();

  private long execId;
  private String scheduleId;
  private RunResult state;
  private String invocatedActionId;
  private String description;
  private Date date;

  public RunResultInfo() {
    // Stamps the current time and leaves the action id and state null; a null state is not ERROR,
    // so isSuccessful returns true until a state is set.
    this(new Date(), null, null);
  }

  public RunResultInfo(Date date, String invocatedActionId, RunResult state) {
    this.date = date;
    this.invocatedActionId = invocatedActionId;
    this.state = state;
  }

  public RunResult getState() {
    return state;
  }

  public void setState(RunResult state) {
    this.state = state;
  }

  public void setInvocatedActionId(String id) {
    this.invocatedActionId = id;
  }

  public String getInvocatedActionId() {
    return invocatedActionId;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }

  public long getExecId() {
    return execId;
  }

  public void setExecId(long execId) {
    this.execId = execId;
  }

  public String getScheduleId() {
    return scheduleId;
  }

  public void setScheduleId(String scheduleId) {
    this.scheduleId = scheduleId;
  }

  public boolean isFinished() {
    return true;
  }

  public boolean isSuccessful() {
    return state != RunResult.ERROR;
  }

  private static class DateDownComparator implements Comparator<RunResultInfo> {

    @Override
    public int compare(RunResultInfo o1, RunResultInfo o2) {
      if (o1 == null && o2 == null)
        return 0;
      // Null records sort after non-null ones.
      if (o1 == null)
        return 1;
      if (o2 == null)
        return -1;
      // The arguments are swapped so that later dates sort first; a record with a null date makes
      // compareTo throw.
      return o2.getDate().compareTo(o1.getDate());
    }

  }
}
