/*
 * Returns the construction time on the first call and null on every later call; zero marks the
 * time as used, and synchronized ensures only one of several concurrent callers gets the date.
 */
package com.garnolor.adt.scheduler.scheduling;

import com.garnolor.adt.scheduler.model.ISchedulingStrategy;

import java.util.Date;

public class RunOnceNowStrategy implements ISchedulingStrategy {
    private long scheduleTime = System.currentTimeMillis();

    public synchronized Date scheduleNext() {
        if (scheduleTime!=0) {
            Date date=new Date(scheduleTime);
            // nastavi zpatky na 0
            scheduleTime=0;
            return date;
        }
        return null;
    }
}
