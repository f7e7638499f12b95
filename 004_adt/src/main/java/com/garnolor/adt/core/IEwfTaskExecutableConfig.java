package com.garnolor.adt.core;

import com.garnolor.dqc.model.validation.IValidatedConfigElement;

/**
 * Is to {@link IEwfTaskExecutable} what {@link Class} is to 
 * an object instance.
 * 
 */
public interface IEwfTaskExecutableConfig extends IValidatedConfigElement {

	/**
	 * Creates instance of the task.
	 * 
	 * @param context context available for the instance
	 * @return the instance
	 */
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context);
}
