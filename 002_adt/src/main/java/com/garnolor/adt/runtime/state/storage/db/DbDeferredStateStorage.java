/*
 * Persists one deferred workflow as a single row of the deferred table, keyed by the instance id
 * this object holds. store writes the row inside a provider transaction, reusing a matching row or
 * creating one. load reads the row back into a new DeferredWorkflowModel and throws when no row
 * exists. remove deletes the row. Global and task variables are kept as blobs written and read by
 * VariablesSerializationUtils, so both directions must use the matching pair of methods. Each call
 * opens its own transaction through runInTransaction; the writing lambdas return true and the
 * reading one returns false.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.tools.VariablesSerializationUtils;
import com.garnolor.adt.persistence.EwfTableAccessor;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.adt.runtime.state.storage.DbStateStorageProvider;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.runtime.state.storage.IDeferredWorkflowStorage;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage for deferred workflow model for SQL databases.
 */
public class DbDeferredStateStorage implements IDeferredWorkflowStorage {

    private final DbStateStorageProvider provider;
    /**
     * Key of the row in the deferred table; store also copies it into every model it writes.
     */
    private final String id;

    /**
     * Only keeps the id and provider and touches no table, so a row exists only after store has
     * been called.
     */
    public DbDeferredStateStorage(String id, DbStateStorageProvider provider) {
        this.id = id;
        this.provider = provider;
    }

    /**
     * Builds storage for an existing row by taking the id from its instance-id column; the cast
     * expects that column to hold a String.
     */
    public DbDeferredStateStorage(EwfTableRow row, DbStateStorageProvider provider) {
        this.provider = provider;
        this.id = (String) row.getValue(EwfDbDeferredTable.DEFER_INSTANCE_ID);
    }

    @Override
    public void store(DeferredWorkflowModel model) {
        final EwfTableAccessor acc = provider.deferredTable().getAccessor();
        provider.runInTransaction(t -> {
            // Changes the caller's model, so after store its workflow instance id always equals
            // this storage's id.
            model.setWorkflowInstanceId(id);
            Map<String, Object> initialValues = Collections.singletonMap(EwfDbDeferredTable.DEFER_INSTANCE_ID, id);
            // An existing row is reused, otherwise a new row is created with only the key; all other
            // columns are filled below and written by the update keyed on the instance id.
            final List<EwfTableRow> existing = acc.find(initialValues, null, null, null, t);
            final EwfTableRow tr = existing.isEmpty() ? acc.create(initialValues, t) : existing.get(0);

            tr.setValue(EwfDbDeferredTable.DEFER_INSTANCE_ID, id);
            tr.setValue(EwfDbDeferredTable.DEFER_ENQUEUED, model.getEnqueued());
            tr.setValue(EwfDbDeferredTable.DEFER_WF_LM, model.getLastModified());
            tr.setValue(EwfDbDeferredTable.DEFER_RESUMED_ID, model.getResumeId());
            tr.setValue(EwfDbDeferredTable.DEFER_IS_FORCED_RESUME, model.isForcedResume());
            tr.setValue(EwfDbDeferredTable.DEFER_WF_ID, model.getWorkflowId());
            // The variables go through VariablesSerializationUtils, and load decodes them with
            // blobToVariables and blobToTaskVariables, so the encodings on both sides must match.
            tr.setValue(EwfDbDeferredTable.DEFER_GLOB_VARS,
                    VariablesSerializationUtils.variablesToBlob(model.getVariables()));
            tr.setValue(EwfDbDeferredTable.DEFER_TASK_VARS,
                    VariablesSerializationUtils.taskVariablesToBlob(model.getTaskVariables()));
            // The update is keyed on the instance-id column, so the one row for this id receives
            // every value set above.
            acc.update(tr, EwfDbDeferredTable.DEFER_INSTANCE_ID, t);
            return true;
        });
    }

    /**
     * Fills a new model from the row with this id, or throws IllegalStateException naming the id
     * when no row exists.
     */
    @Override
    public DeferredWorkflowModel load() {
        // The model is created outside the lambda so it can be returned once the transaction has
        // ended.
        final DeferredWorkflowModel model = new DeferredWorkflowModel();
        provider.runInTransaction(t -> {
            EwfTableAccessor acc = provider.deferredTable().getAccessor();
            Map<String, Object> params = new HashMap<>();
            params.put(EwfDbDeferredTable.DEFER_INSTANCE_ID, id);
            List<EwfTableRow> rows = acc.find(params, null, null, null, t);
            if (rows.isEmpty()) {
                throw new IllegalStateException("Deferred storage with id = " + id + " does not exist");
            }
            // The id is the table's primary key, so at most one row is expected and only the first
            // is used.
            EwfTableRow tr = rows.get(0);
            model.setWorkflowInstanceId(id);
            model.setEnqueued((Date) tr.getValue(EwfDbDeferredTable.DEFER_ENQUEUED));
            model.setLastModified((Date) tr.getValue(EwfDbDeferredTable.DEFER_WF_LM));
            model.setResumeId((String) tr.getValue(EwfDbDeferredTable.DEFER_RESUMED_ID));
            model.setForcedResume((Boolean) tr.getValue(EwfDbDeferredTable.DEFER_IS_FORCED_RESUME));
            model.setWorkflowId((String) tr.getValue(EwfDbDeferredTable.DEFER_WF_ID));

            final List<WorkflowPersistModel.VariableModel> vars = VariablesSerializationUtils.blobToVariables(
                    (byte[]) tr.getValue(EwfDbDeferredTable.DEFER_GLOB_VARS)
            );
            // The decoded lists are turned into arrays because the model setters take arrays.
            model.setVariables(vars.toArray(new WorkflowPersistModel.VariableModel[0]));

            final List<WorkflowPersistModel.TaskVariableModel> taskVars = VariablesSerializationUtils.blobToTaskVariables(
                    (byte[]) tr.getValue(EwfDbDeferredTable.DEFER_TASK_VARS)
            );
            model.setTaskVariables(taskVars.toArray(new WorkflowPersistModel.TaskVariableModel[0]));
            return false;
        });

        return model;
    }

    /**
     * Deletes the row matching this instance id in its own transaction.
     */
    @Override
    public void remove() {
        provider.runInTransaction(t -> {
            provider.deferredTable().delete(Collections.singletonMap(EwfDbDeferredTable.DEFER_INSTANCE_ID, id), t);
            return true;
        });
    }

    @Override
    public String getId() {
        return id;
    }
}
