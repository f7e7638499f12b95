package com.garnolor.adt.internal.core.runtime.services;

import com.garnolor.dqc.commons.beanwriter.BeanArrayItem;

/**
 * Request of a task for a number of units of one named resource.
 */
@BeanArrayItem(name="resource")
public class EwfTaskResourceRequestBean {
	private String id;
	/**
	 * Units taken from the resource named by id. With one unit configured, two requesters run one
	 * after the other.
	 */
	private int units;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}
}
