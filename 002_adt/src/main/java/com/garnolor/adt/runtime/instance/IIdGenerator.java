package com.garnolor.adt.runtime.instance;

/**
 * Interface providing unique string ids for workflow instances. Generator can
 * be changed when creating new instance of runtime workflow.
 * 
 * 
 */
public interface IIdGenerator {

	/**
	 * Get new id for eworkflow instance.
	 * 
	 * @return unique instance id
	 */
	public String getNextId();

}
