package com.garnolor.adt.core;

/**
 * Interface allowing to execute given task or more
 * specifically running an instance of the 
 * {@link IEwfTaskExecutableConfig}.
 * 
 */
public interface IEwfTaskExecutable {
	
	/** Default OUT port value which indicates OK status */
	String DEFAULT_OK_RESULT = "OK";
	/** Default OUT port value which indicates not OK status */
	String DEFAULT_FAIL_RESULT = "FAIL";
	
	/**
	 * Runs the task.
	 * 
	 * @return the result of the task
	 * @throws Exception when the task fails
	 */
	TaskResult run() throws Exception;

}
