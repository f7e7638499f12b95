/*
 * Named group of task identifiers, written as a "group" array item. The setter turns null into an
 * empty array, so getTaskIds never returns null. The name is marked required but stays null until
 * set.
 */
package com.garnolor.adt.config;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.beanwriter.BeanArrayItem;

@BeanArrayItem(name="group")
@DisplayName("wf.label.group")
public class EwfGroup {
	private String name;
	private String[] taskIds = new String[0];

	public void setName(String name) {
		this.name = name;
	}

	@Required
	public String getName() {
		return name;
	}

	public String[] getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String[] taskIds) {
		if (taskIds == null) taskIds = new String[0];
		this.taskIds = taskIds;
	}
}
