package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.config.JobLoader;
import com.garnolor.adt.scheduler.server.SchedulerServerComponentInstance;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;

import java.util.Collection;
import java.util.Date;

public class SchedulerInterface implements ISchedulerInterface
{
	private SchedulerServerComponentInstance component;

	private JobLoader loader;

	private ISensorGroupProvider sensorGroup;

	private RunQueue queue;

	/**
	 * Jobs are loaded here, but the queue exists only after start(); queue-backed methods fail
	 * before that.
	 */
	public SchedulerInterface(SchedulerServerComponentInstance component, ISensorGroupProvider sensorGroup)
	{
		this.component = component;
		loader = new JobLoader(component.getEnvironment(), component.getRunResultPersister());
		this.sensorGroup = sensorGroup;
		// load this by default
		loader.syncJobs();
	}

	public void start()
	{
		queue = new RunQueue(this, sensorGroup, component.getEnvironment());
		queue.reschedule();
	}

	public void doCleanup()
	{
		// Waits up to 5000 ms per element, so total wait grows with the queue size.
		queue.joinAll(5000);
	}

	public long performRunQueueOperation()
	{
		return queue.performOperation();
	}

	@Override
	public synchronized JobInfo[] getAllJobs()
	{
		Collection<JobInfo> infos = loader.getAllJobs();
		return infos.toArray(new JobInfo[infos.size()]);
	}

	@Override
	public synchronized JobInfo getJobById(String id)
	{
		return loader.getJobInfoById(id);
	}

	@Override
	public void runNow(String jobId, String userName)
	{
		JobInfo ji = getJobById(jobId);
		if (ji == null)
		{
			throw new IllegalStateException("no job found for id '" + jobId + "'");
		}
		// Wakes the component so the new element is started without waiting for the current sleep
		// to end.
		queue.addRunNowElement(ji, userName);
		component.wakeUp();
	}

	public void rescheduled()
	{
		component.wakeUp();
	}

	public ILogger getLogger()
	{
		return component.getLogger();
	}

	private void reloadJobs()
	{
		loader.syncJobs();
	}

	@Override
	public void reloadSchedules()
	{
		reloadJobs();
		queue.reschedule();
	}

	@Override
	public void setState(String jobId, boolean state)
	{
		JobInfo ji = getJobById(jobId);
		if (ji == null)
		{
			throw new IllegalStateException("Cannot locate job with id '" + jobId + "'");
		}
		ji.setEnabled(state);
		queue.reschedule();
	}

	@Override
	public RunQueueElement[] getQueuedElements()
	{
		return queue.getElements();
	}

	@Override
	public Date findNextScheduleFor(String jobId)
	{
		return queue.findNextScheduleFor(jobId);
	}

    public SchedulerServerComponentInstance getComponent()
    {
        return component;
    }
}
