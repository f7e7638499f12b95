package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.scheduling.RunOnceNowStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds the elements waiting to start; every access to the array goes through synchronized methods
 * and replaces it whole.
 */
public class RunQueue
{
	/**
	 * Upper bound on sleep between queue passes: 5 minutes, 300000 ms.
	 */
	public static final long REFRESH_INTERVAL = 1000 * 60 * 5;

	public static final long MAX_INACTIVITY_DELAY = 1000 * 60 * 60;

	private RunQueueElement[] elements = new RunQueueElement[0];

	private ILogger logger;

	private SchedulerInterface si;

	private IAdtSchedulerEnvironment environment;

	public RunQueue(SchedulerInterface si, ISensorGroupProvider sensorProvider, IAdtSchedulerEnvironment environment)
	{
		this.logger = si.getLogger();
		this.environment = environment;
		this.si = si;
		final ISensorProvider sensor = sensorProvider.createSensor("scheduledElements", "Queue");
		sensor.setState(HealthState.OK);
		// The sensor is refreshed once a minute with the current element count.
		sensor.setRefreshRunnable(1000 * 60, new Runnable()
		{
			@Override
			public void run()
			{
				sensor.setState(HealthState.OK);
				sensor.setMessage("sensor.scheduledQueue.elementCount", new Object[] {getElementCount()});
			}
		});
	}

	private synchronized int getElementCount()
	{
		return (elements == null) ? 0 : elements.length;
	}

	/**
	 * Starts every element whose time has come and returns how long to sleep until the next one is
	 * due, capped at REFRESH_INTERVAL.
	 */
	public synchronized long performOperation()
	{
		long sleepTime = REFRESH_INTERVAL;
		long deltaTime;
		for (int i = 0; i < elements.length; i++)
		{
			RunQueueElement e = elements[i];
			deltaTime = e.getSleepToStart();
			if (deltaTime <= 0)
			{
				e.start();
				// Reads the delay again after start() because start() computes the element's next
				// date.
				sleepTime = Math.min(sleepTime, e.getSleepToStart());
			}
			else
			{
				sleepTime = Math.min(sleepTime, deltaTime);
			}
		}
		return sleepTime;
	}

	public synchronized void joinAll(long waitTime)
	{
		for (int i = 0; i < elements.length; i++)
		{
			try
			{
				elements[i].join(waitTime);
			}
			catch (Exception e)
			{
				logger.fatal("error joining thread", e);
			}
		}
	}

	public ILogger getLogger()
	{
		return logger;
	}

	public void reschedule()
	{
		reschedule(si.getAllJobs());
	}

	/**
	 * Rebuilds the queue from scratch: invalid, disabled and never-again-scheduled jobs are
	 * dropped, and pending run-now elements are discarded too.
	 */
	public synchronized void reschedule(JobInfo[] jobs)
	{
		List<RunQueueElement> list = new ArrayList<RunQueueElement>();
		for (JobInfo ji : jobs)
		{
			if (!ji.isOk() || !ji.isEnabled())
			{
				continue;
			}
			RunQueueElement el = new RunQueueElement(ji, environment);
			if (el.getDateScheduled() != null)
			{
				// has a next execution
				list.add(el);
			}
		}
		elements = list.toArray(new RunQueueElement[list.size()]);
		// Lets the component wake up and recompute its sleep for the new set.
		si.rescheduled();
	}

	public synchronized void addRunNowElement(JobInfo jobInfo, String userName)
	{
		if (!jobInfo.isOk())
		{
			throw new IllegalStateException("Cannot add element of job '" + jobInfo + "' to the queue, job is not valid");
		}
		// Run-now elements are appended, so several may exist for the same job.
		RunQueueElement[] els = Arrays.copyOf(elements, elements.length + 1);
		els[els.length - 1] = new RunQueueElement(jobInfo, new RunOnceNowStrategy(), environment, userName);
		elements = els;
	}

	public synchronized RunQueueElement[] getElements()
	{
		return ArrayUtil.cloneArray(elements);
	}

	/**
	 * Caller must hold the lock. Matching ignores case and returns the first element, which for a
	 * job with a run-now element is its scheduled entry if that came first.
	 */
	private RunQueueElement findElementFor(String id)
	{
		for (RunQueueElement el : elements)
		{
			if (el.getId().equalsIgnoreCase(id))
			{
				return el;
			}
		}
		return null;
	}

	public synchronized Date findNextScheduleFor(String jobId)
	{
		RunQueueElement element = findElementFor(jobId);
		if (element != null)
		{
			return element.getDateScheduled();
		}
		return null;
	}
}
