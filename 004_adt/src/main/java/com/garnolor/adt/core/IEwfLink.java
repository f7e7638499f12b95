package com.garnolor.adt.core;

import com.garnolor.adt.internal.core.model.validation.IEwfValidationContext;

/**
 * Interface representing link in the execution workflow.
 * 
 */
public interface IEwfLink {

	/**
	 * Link source task. It can be either <b>root</b> task
	 * or <b>compensation</b> task.
	 */
	IEwfTask getSource();

	/**
	 * Link target task. It can be either <b>root</b> task
	 * or <b>compensation</b> task.
	 */
	IEwfTask getTarget();

	/**
	 * The condition of the link.
	 * 
	 * @return expression
	 */
	String getCondition();

	/**
	 * Type of the link connection
	 */
	EwfLinkType getType();

	/**
	 * A disabled link is kept in the model.
	 */
	boolean isDisabled();

	void validate(IEwfValidationContext context);

}
