package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.config.ScheduleConfigBean;
import com.garnolor.adt.scheduler.model.ISchedulingStrategy;

import java.util.Date;

/**
 * A queue entry pairing a job with the strategy that decides its next start date.
 */
public class RunQueueElement extends JobStarter<ScheduleConfigBean>
{
	private ISchedulingStrategy schedStrategy;
	private volatile Date dateScheduled;

	public RunQueueElement(JobInfo info, IAdtSchedulerEnvironment environment)
	{
		this(info, info.getSchedulingStrategy(), environment, null);
	}

	public RunQueueElement(JobInfo info, ISchedulingStrategy strategy, IAdtSchedulerEnvironment environment, String userName)
	{
		super(info, environment, userName);
		this.schedStrategy = strategy;
		this.dateScheduled = strategy.scheduleNext();
	}

	/**
	 * Long.MAX_VALUE when nothing further is scheduled; negative when the start time is already
	 * past.
	 */
	public long getSleepToStart()
	{
		Date date = dateScheduled;
		if (date == null)
		{
			return Long.MAX_VALUE;
		}
		return date.getTime() - System.currentTimeMillis();
	}

	@Override
	public void start()
	{
		// The next date is computed even if starting fails, so a failing job does not fire on
		// every queue pass.
		try
		{
			super.start();
		}
		finally
		{
			// reschedule
			dateScheduled = schedStrategy.scheduleNext();
		}
	}

	public void setSchedulingStrategy(ISchedulingStrategy strategy)
	{
		this.schedStrategy = strategy;
	}

	public Date getDateScheduled()
	{
		return dateScheduled;
	}

	public void setDateScheduled(Date dateScheduled)
	{
		this.dateScheduled = dateScheduled;
	}

}
