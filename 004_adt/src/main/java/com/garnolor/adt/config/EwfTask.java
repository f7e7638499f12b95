package com.garnolor.adt.config;

import com.garnolor.dqc.commons.beanwriter.BeanArrayItem;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;

/**
 * Configuration of one workflow task, written as a repeated "task" element of the workflow.
 */
@BeanArrayItem(name="task")
public class EwfTask extends EwfCompensationTask {
	private String name;
	private String description;
	/**
	 * This flag belongs to the task. The compensation task has no disabled flag of its own.
	 */
	private boolean disabled;
	/**
	 * Defaults to NORMAL. In the tests a BYPASS task does not run its command, yet its successor
	 * still runs.
	 */
	private StepMode mode = StepMode.NORMAL;
	/**
	 * Name of an EwfTaskAcceptMode constant; blank means the default.
	 */
	private String acceptMode;
	/**
	 * The tasks run to undo this task after it fails. In the tests each resume runs them before
	 * rerunning the task.
	 */
	private EwfCompensationTask[] compensationTransaction;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public StepMode getMode() {
		return mode;
	}

	public void setMode(StepMode mode) {
		this.mode = mode;
	}

	public String getAcceptMode() {
		return acceptMode;
	}

	public void setAcceptMode(String acceptMode) {
		this.acceptMode = acceptMode;
	}

	public EwfCompensationTask[] getCompensationTransaction() {
		return compensationTransaction;
	}

	public void setCompensationTransaction(EwfCompensationTask[] compensationTransaction) {
		this.compensationTransaction = compensationTransaction;
	}
}
