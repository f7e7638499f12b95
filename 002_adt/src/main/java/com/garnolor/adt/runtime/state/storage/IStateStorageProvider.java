/*
 * Declares how workflow instance storages and deferred workflow storages are created, found,
 * queried and repaired. @AvailableImplementations lists a file-based provider and a database-based
 * provider.
 */
package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Provides access to the workflow instance storages.
 *
 */
@AvailableImplementations({
        FileStateStorageProvider.class,
        DbStateStorageProvider.class
})
public interface IStateStorageProvider {

  /**
   * Initializes the provider and the workflow storages
   */
  void initialize(WorkflowServerComponentInstance component);

  // In the file provider, a blank externalId makes the provider generate the id.
  IStateStorage createStorageFor(String workflowId, String externalId);

  // In the file provider, this marks instances left RUNNING or STOPPING as failed, and tasks left
  // RUNNING as UNKNOWN.
  void correctInitialStates();

  IStateStorage findStorage(String instanceId);

  // In the file provider, a null filter visits every storage.
  void visitStorages(Consumer<IStateStorage> consumer, WorkflowFilterDefinition filter);

  long countInstances(List<EwfCondition> whereConditions);

  EwfExecutionStatus getInstanceState(String instanceId);

  void dispose();

  IDeferredWorkflowStorage createDeferredStorage(String workflowId) throws IOException;

  List<IDeferredWorkflowStorage> loadDeferredStorages();

  void markConfigChanged(String workflowId);

  /**
   * Returns limit for workflow instances history.
   */
  int maxHistoryLimit();

}
