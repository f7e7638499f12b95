/*
 * Builds the persistence model for a running server-side workflow instance and exposes the entry
 * the instance was created from. The constructor hands the base class a fresh
 * WorkflowPersistModel. It then fills in the inherited model with the storage id, the resumed id
 * and the host name, address and port taken from hostInfo.
 */
package com.garnolor.adt.runtime.instance.persist;

import com.garnolor.adt.core.IEwfHostInfo;
import com.garnolor.adt.model.persistence.BaseWorkflowInstancePersister;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.Date;

/**
 * Implementation of workflow instance persister.
 */
public class ServerWorkflowInstancePersister extends BaseWorkflowInstancePersister {
	private final WorkflowEntry workflowEntry;
	private final String resumedId;

	public ServerWorkflowInstancePersister(IStateStorage storage, String resumeId, WorkflowEntry we, ILogger logger, IEwfHostInfo hostInfo) {
		super(storage, we.getWorkflow(), new WorkflowPersistModel(), logger);
		this.resumedId = resumeId;
		this.workflowEntry = we;
		
		// The instance id is the storage's id, so the model and its storage share one identifier.
		model.setId(storage.getId());
		model.setResumedId(resumedId);
		model.setHostName(hostInfo.getHostName());
		model.setHostAddress(hostInfo.getHostAddress());
		model.setHostPort(hostInfo.getHostPort());
	}
	
	/**
	 * Comes from the workflow entry, not from the persisted model.
	 */
	public Date getWorkflowLastModification() {
		return workflowEntry.getLastModified();
	}
	
	public String getWorkflowId() {
		return workflowEntry.getId();
	}
}
