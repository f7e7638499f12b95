/*
 * Defines the deferred-workflow table used by DbDeferredStateStorage: one row per instance, keyed
 * by the instance id, with workflow name, resume data, enqueue and modification times, and two
 * blob columns for serialized global and task variables.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.sql.SQLException;

public class EwfDbDeferredTable extends EwfTable {

    static final String DB_TABLE_DEFERRED = "wf_deferred";
    /**
     * The instance id is the only key, so each instance can have at most one deferred row.
     */
    static final String DEFER_INSTANCE_ID = "inst_id";
    static final String DEFER_WF_ID = "wf_name";
    static final String DEFER_RESUMED_ID = "resumed_id";
    static final String DEFER_IS_FORCED_RESUME = "forced_resume";
    static final String DEFER_ENQUEUED = "enqueued";
    static final String DEFER_WF_LM = "wf_last_modified";
    static final String DEFER_GLOB_VARS = "wf_run_vars";
    static final String DEFER_TASK_VARS = "wf_task_vars";

    public EwfDbDeferredTable(String prefix, IRdmPersistenceLayer layer) throws SQLException {
        super(layer, prefix, DB_TABLE_DEFERRED);
    }

    @Override
    protected void setupColumns() {
        // The key column is limited to MAXPKSIZE, while the other string columns use the default
        // size.
        this.addPk(this.addColumn(DEFER_INSTANCE_ID, RdmColumnType.STRING, MAXPKSIZE));
        this.addColumn(DEFER_WF_ID, RdmColumnType.STRING);
        this.addColumn(DEFER_RESUMED_ID, RdmColumnType.STRING);
        this.addColumn(DEFER_IS_FORCED_RESUME, RdmColumnType.BOOLEAN);
        this.addColumn(DEFER_ENQUEUED, RdmColumnType.DATETIME);
        this.addColumn(DEFER_WF_LM, RdmColumnType.DATETIME);
        // Both blob columns hold output of VariablesSerializationUtils and are decoded only by its
        // matching methods.
        this.addColumn(DEFER_GLOB_VARS, RdmColumnType.BLOB);
        this.addColumn(DEFER_TASK_VARS, RdmColumnType.BLOB);
    }
}
