package com.garnolor.adt.core;

/**
 * Result of a task run. It contains the return status of the task
 * and, on failure, the exception with which it failed.
 * 
 */
public class TaskResult {
	
	/**
	 * Shared success instance with no exception.
	 */
	public static final TaskResult OK_RESULT = new TaskResult(EwfTaskStatus.FINISHED_OK, null);
	
	private EwfTaskStatus returnStatus;
	private Throwable t;
	
	private TaskResult(EwfTaskStatus status, Throwable t) {
		this.t = t;
		this.returnStatus = status;
	}
	
	/**
	 * Every public failure result carries FINISHED_FAILURE.
	 */
	public TaskResult(Throwable t){
		this(EwfTaskStatus.FINISHED_FAILURE, t);
	}
	
	/**
	 * Success is judged by the missing exception, not by the status value.
	 */
	public boolean isOK() {
		return t == null;
	}
	
	public EwfTaskStatus getReturnValue() {
		return returnStatus;
	}
	
	public Throwable getException() {
		return t;
	}
}
