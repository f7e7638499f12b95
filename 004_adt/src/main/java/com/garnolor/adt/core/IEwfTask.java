package com.garnolor.adt.core;

import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;

import java.util.Map;

/**
 * Interface representing tasks in the execution workflow.
 * 
 */
public interface IEwfTask {

	/**
	 * Unique identification of the task inside the workflow.
	 */
	String getId();
	
	/**
	 * The name of the task.
	 */
	String getName();

	/**
	 * The map resource demand where the key is the name of the resource and the value is the amount.
	 * 
	 * @return the name of the resource need to be used for it to run. 
	 * The value is amount of the resource that is needed.
	 */
	Map<String, Integer> getResourcesDemand();

	/**
	 * The priority of the task.
	 * 
	 * @return The priority of the task.
	 */
	int getPriority();

	/**
	 * The task description.
	 * 
	 * @return Task description.
	 */
	String getDescription();

	/**
	 * Executing body of the task. Is instantiable
	 * and after instantiation it returns {@link IEwfTaskExecutable}.
	 */
	IEwfTaskExecutableConfig getExecutable();

	/**
	 * The tasks which are connected from the task with <b>compensation</b> links.
	 */
	IEwfTask[] getCompensationTasks();
	
	/**
	 * Returns all links that determine that given task can execute.
	 */
	IEwfLink[] getPrerequisities();
	
	/**
	 * Links that point to tasks that are affected by this task.
	 */
	IEwfLink[] getAffected();
	
	/**
	 * Task prerequisities acceptance mode.
	 */
	EwfTaskAcceptMode getAcceptMode();
	
	/**
	 * Is task disabled
	 */
	boolean isDisabled();
	
	/**
	 * Is task bypassed 
	 */
	boolean isBypassed();
	
	/**
	 * Step mode of the task
	 */
	StepMode getMode();

	/**
	 * Validates the task - if it is fully configured, executable
	 * @param context
	 */
	void validate(IEwfValidationContext context);

}
