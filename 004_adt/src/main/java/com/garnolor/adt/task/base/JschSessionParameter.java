/*
 * Named string value that configures a JSch session, shown in editors by its name; both name and
 * value are required.
 */
package com.garnolor.adt.task.base;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;

/**
 * Class for reading JSCH session parameters.
 */
@DisplayExpression("${name}")
public class JschSessionParameter {
	private String name;
	private String value;

	@Required
	@DisplayPriority(priority = 1)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Required
	@DisplayPriority(priority = 2)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
