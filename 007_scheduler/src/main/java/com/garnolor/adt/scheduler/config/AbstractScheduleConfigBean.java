package com.garnolor.adt.scheduler.config;

/**
 * Common part of a job definition file: description, enabled flag and the job to run. The job
 * names its class in the file, since IJobExecConfig has several implementations.
 */
public abstract class AbstractScheduleConfigBean
{
	private String description;
	/**
	 * Defaults to true, so a file without the flag is enabled.
	 */
	private boolean enabled = true;
	/**
	 * Null until the file's job element sets it.
	 */
	private IJobExecConfig job;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public IJobExecConfig getJob()
	{
		return job;
	}

	public void setJob(IJobExecConfig job)
	{
		this.job = job;
	}
}
