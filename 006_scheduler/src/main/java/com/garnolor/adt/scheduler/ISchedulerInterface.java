package com.garnolor.adt.scheduler;

import java.util.Date;

/**
 * Operations the scheduler exposes to callers: listing jobs, triggering runs and querying the run
 * queue.
 */
public interface ISchedulerInterface
{
	JobInfo[] getAllJobs();

	JobInfo getJobById(String id);

	void reloadSchedules();

	void runNow(String jobId, String userName);

	RunQueueElement[] getQueuedElements();

	Date findNextScheduleFor(String jobId);

    void setState(String jobId, boolean enabled);
}
