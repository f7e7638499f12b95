package com.garnolor.adt.runtime.instance;

/**
 * Representation of one running eworkflow. Stores workflow id and the
 * particular instance id. Instance id can be used in navigating the execution
 * state.
 * 
 * 
 */
public class EwfWorkflowRuntimeInstance {

	/**
	 * Both ids are set once in the constructor and never changed afterwards.
	 */
	private String workflowId;
	/**
	 * Unlike the workflow id, this identifies one particular run.
	 */
	private String instanceId;

	/**
	 * Create runtime instance descriptor from ids.
	 * 
	 * @param workflowId
	 *            workflow id
	 * @param instanceId
	 *            instance id
	 */
	public EwfWorkflowRuntimeInstance(String workflowId, String instanceId) {
		this.workflowId = workflowId;
		this.instanceId = instanceId;
	}

	/**
	 * Gets instance id.
	 * 
	 * @return instance id
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Gets workflow id.
	 * 
	 * @return workflow id
	 */
	public String getWorkflowId() {
		return workflowId;
	}

}
