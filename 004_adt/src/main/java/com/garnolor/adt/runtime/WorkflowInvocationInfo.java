/*
 * Immutable result of a workflow invocation request, holding the instance id, a state and an
 * optional explanation text.
 */
package com.garnolor.adt.runtime;

public class WorkflowInvocationInfo {
	public enum WorkflowInvocationState {
		NOT_FOUND,
		INVALID,
		ERROR,
		STARTED,
		DEFERRED
	}

	private String workflowInstanceId;
	private WorkflowInvocationState state;
	private String explanation;
	
	/**
	 * Leaves the explanation null; ProcessorWorkflowInvocationService uses this form to report
	 * STARTED.
	 */
	public WorkflowInvocationInfo(String workflowInstanceId, WorkflowInvocationState state) {
		this(workflowInstanceId, state, null);
	}
	public WorkflowInvocationInfo(String workflowInstanceId, WorkflowInvocationState state, String explanation) {
		super();
		this.workflowInstanceId = workflowInstanceId;
		this.state = state;
		this.explanation = explanation;
	}

	public String getWorkflowInstanceId() {
		return workflowInstanceId;
	}

	public WorkflowInvocationState getState() {
		return state;
	}
	

	public String getExplanation() {
		return explanation;
	}

}
