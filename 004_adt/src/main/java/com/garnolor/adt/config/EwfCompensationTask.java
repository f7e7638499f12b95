package com.garnolor.adt.config;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.internal.core.runtime.services.EwfTaskResourceRequestBean;
import com.garnolor.dqc.commons.beanwriter.BeanArrayItem;

/**
 * Configuration of a compensation task: id, priority, executable and resource requests.
 */
@BeanArrayItem(name="compensationTask")
public class EwfCompensationTask {
	private String id;
	private int priority;
	private IEwfTaskExecutableConfig executable;
	/**
	 * Stays null when no resource is requested. A task with none can still be allocated, as
	 * EwfResourcesManagerTest shows.
	 */
	private EwfTaskResourceRequestBean[] resources;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public IEwfTaskExecutableConfig getExecutable() {
		return executable;
	}

	public void setExecutable(IEwfTaskExecutableConfig executable) {
		this.executable = executable;
	}

	public EwfTaskResourceRequestBean[] getResources() {
		return resources;
	}

	public void setResources(EwfTaskResourceRequestBean[] resources) {
		this.resources = resources;
	}
}
