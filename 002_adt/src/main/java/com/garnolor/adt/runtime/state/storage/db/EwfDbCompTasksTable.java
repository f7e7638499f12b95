/*
 * Defines the compensation-task table: a string id primary key limited to MAXPKSIZE, plus parent
 * task name, task name, instance id, start and finish times, result and exception text.
 * DbStateStorage reads and writes these columns through the constants declared here.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.sql.SQLException;

/**
 * Compensation tasks table.
 */
public class EwfDbCompTasksTable extends EwfTable {


    static final String DB_TABLE_COMP_TASKS_NAME = "wf_comptasks";
    /**
     * Holds instance id, parent task name and task name joined with "_", as built in
     * DbStateStorage.storeCompTasks.
     */
    static final String CTASK_PK_COL = "id";
    static final String CTASK_COL_PARENT_TASK = "parent_task_name";
    static final String CTASK_COL_TASK_NAME = "task_name";
    static final String CTASK_COL_INST_ID = "inst_id";
    static final String CTASK_COL_STARTED = "started";
    static final String CTASK_COL_FINISHED = "finished";
    /**
     * Holds an EwfTaskStatus name, which the loader parses back with valueOf.
     */
    static final String CTASK_COL_RES_STATE = "result";
    static final String CTASK_COL_EXCEPTION = "task_exc";

    public EwfDbCompTasksTable(String prefix, IRdmPersistenceLayer layer) throws SQLException {
        super(layer, prefix, DB_TABLE_COMP_TASKS_NAME);
    }

    @Override
    protected void setupColumns() {
        this.addPk(this.addColumn(CTASK_PK_COL, RdmColumnType.STRING, MAXPKSIZE));
        this.addColumn(CTASK_COL_PARENT_TASK, RdmColumnType.STRING);
        this.addColumn(CTASK_COL_TASK_NAME, RdmColumnType.STRING);
        this.addColumn(CTASK_COL_INST_ID, RdmColumnType.STRING);
        this.addColumn(CTASK_COL_STARTED, RdmColumnType.DATETIME);
        this.addColumn(CTASK_COL_FINISHED, RdmColumnType.DATETIME);
        this.addColumn(CTASK_COL_RES_STATE, RdmColumnType.STRING);
        // Exception text is LONGTEXT, while the other text columns are plain STRING.
        this.addColumn(CTASK_COL_EXCEPTION, RdmColumnType.LONGTEXT);
    }
}
