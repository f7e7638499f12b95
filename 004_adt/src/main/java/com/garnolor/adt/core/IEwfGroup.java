package com.garnolor.adt.core;

/**
 * Interface that represents group definition in the execution workflow.
 * 
 */
public interface IEwfGroup {

	/**
	 * Getter for the group name.
	 */
	String getName();

	/**
	 * Returns all tasks belonging to the group.
	 */
	IEwfTask[] getTasks();
}
