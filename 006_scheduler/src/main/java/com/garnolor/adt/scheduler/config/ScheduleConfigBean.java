package com.garnolor.adt.scheduler.config;

/**
 * Configuration of a schedule job; scheduling holds the definition text parsed into a strategy.
 */
public class ScheduleConfigBean extends AbstractScheduleConfigBean
{
	private String scheduling;

	public String getScheduling()
	{
		return scheduling;
	}

	public void setScheduling(String scheduling)
	{
		this.scheduling = scheduling;
	}
}
