package com.garnolor.adt.config;

import com.garnolor.dqc.commons.beanwriter.BeanArrayItem;

/**
 * Configuration of a link between two tasks, written as a repeated "link" element. The type is
 * the name of an EwfLinkType constant (NORMAL or ERROR); blank means NORMAL.
 */
@BeanArrayItem(name="link")
public class EwfLink {
	private String from;
	private String to;
	/**
	 * A false condition rejects the link. In WorkflowRunTest the target is then skipped.
	 */
	private String condition;
	private String type;
	/**
	 * Defaults to false, so links are active unless marked.
	 */
	private boolean disabled;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
