package com.garnolor.adt.model.storage.bean;

/**
 * A task bean that may also carry the saved states of its compensation steps.
 */
public class WorkflowTaskPersistModelBean extends TaskPersistModelBean {
	TaskPersistModelBean[] compensationStates;

	/**
	 * Returns array of {@link TaskPersistModelBean} objects that contain
	 * data about compensation states of this task. May be <code>null</code>.
	 */
	public TaskPersistModelBean[] getCompensationStates() {
		return compensationStates;
	}

	/**
	 * Sets array of {@link TaskPersistModelBean} objects that contain
	 * data about compensation states of this task. See {@link #getCompensationStates()}.
	 */
	public void setCompensationStates(TaskPersistModelBean[] compensationStates) {
		this.compensationStates = compensationStates;
	}
}
