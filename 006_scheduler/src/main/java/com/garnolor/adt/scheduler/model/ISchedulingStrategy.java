package com.garnolor.adt.scheduler.model;

import java.util.Date;

/**
 * Strategy deciding when a job runs next; callers stop scheduling once it returns null.
 */
public interface ISchedulingStrategy {
    /**
     * Returns date of next scheduled run.
     * @return date of next run or null if there isn't next run.
     */
    Date scheduleNext();
}
