package com.garnolor.adt.runtime.instance.persist;

import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;

/**
 * Read only host info implementation which reads host info from the persisted {@link WorkflowPersistModel}.
 */
public class StoredEwfHostInfo implements IEwfHostInfo {
	private final WorkflowPersistModel model;

	public StoredEwfHostInfo(WorkflowPersistModel model) {
		this.model = model;
	}

	@Override
	public String getHostName() {
		return model.getHostName();
	}

	@Override
	public String getHostAddress() {
		return model.getHostAddress();
	}

	@Override
	public Integer getHostPort() {
		return model.getHostPort();
	}
}
