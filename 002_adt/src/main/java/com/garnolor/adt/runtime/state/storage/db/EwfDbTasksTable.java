/*
 * Defines the columns of the workflow task table and maps the generic column kinds used by filters
 * onto them. The base constructor calls setupColumns to register the columns and the primary key
 * before the table is checked against the database. findColumn then lets shared filtering code,
 * such as the conditions resolver, reach the instance, state, start and finish columns without
 * knowing their names.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.SQLException;

public class EwfDbTasksTable extends EwfTable {

    static final String DB_TABLE_TASKS_NAME = "wf_tasks";

    static final String TASK_PK_COL = "id";
    static final String TASK_COL_TASK_NAME = "task_name";
    static final String TASK_COL_INST_ID = "inst_id";
    static final String TASK_COL_STARTED = "started";
    static final String TASK_COL_FINISHED = "finished";
    static final String TASK_COL_RES_STATE = "result";
    static final String TASK_COL_EXCEPTION = "task_exc";

    public EwfDbTasksTable(String tablePrefix, IRdmPersistenceLayer persLayer) throws SQLException {
        super(persLayer, tablePrefix, DB_TABLE_TASKS_NAME);
    }

    @Override
    protected void setupColumns() {
        // The key is a string limited to MAXPKSIZE. EwfTable demands exactly one key column, so
        // leaving out addPk would make construction fail.
        addPk(addColumn(TASK_PK_COL, RdmColumnType.STRING, MAXPKSIZE));
        addColumn(TASK_COL_INST_ID, RdmColumnType.STRING);
        addColumn(TASK_COL_TASK_NAME, RdmColumnType.STRING);
        addColumn(TASK_COL_STARTED, RdmColumnType.DATETIME);
        addColumn(TASK_COL_FINISHED, RdmColumnType.DATETIME);
        addColumn(TASK_COL_RES_STATE, RdmColumnType.STRING);
        addColumn(TASK_COL_EXCEPTION, RdmColumnType.LONGTEXT);
    }

    /**
     * Returns the same column that findColumn gives for the TASK_STATE kind.
     */
    public IRdmTableNaturalColumn getTaskStateColumn() {
        return getPhysicalTable().getColumn(TASK_COL_RES_STATE);
    }

    @Override
    public IRdmTableNaturalColumn findColumn(EwfColumnType columnType) {
        switch (columnType) {
            case PK:
                return findColumn(TASK_PK_COL);
            case INSTANCE_ID:
                return findColumn(TASK_COL_INST_ID);
            case TASK_STATE:
                return findColumn(TASK_COL_RES_STATE);
            case STARTED:
                return findColumn(TASK_COL_STARTED);
            case FINISHED:
                return findColumn(TASK_COL_FINISHED);
            // The task name and exception columns have no column kind, so any kind other than the
            // five listed fails here instead of returning null.
            default:
                throw new IllegalStateException("Cannot resolve column type " + columnType + " for tasks table");
        }
    }
}
