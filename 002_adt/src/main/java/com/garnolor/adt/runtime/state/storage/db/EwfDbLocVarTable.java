/*
 * Describes the task-local variable table, one row per variable, keyed by a string id and holding
 * the instance id, task name, variable name and value.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.sql.SQLException;

/**
 * Local variable table.
 */
public class EwfDbLocVarTable extends EwfTable {

	static final String DB_TABLE_LOCVARS = "wf_locvars";

	static final String LVAR_PK_COL = "id";

	static final String LVAR_WF_INST = "inst_id";

	static final String LVAR_TASK_NAME = "task_name";

	static final String LVAR_VAR_NAME = "var_name";

	static final String LVAR_VALUE = "var_value";

	public EwfDbLocVarTable(String prefix, IRdmPersistenceLayer persistenceLayer) throws SQLException {
		super(persistenceLayer, prefix, DB_TABLE_LOCVARS);
	}

	@Override
	protected void setupColumns() {
		addPk(addColumn(LVAR_PK_COL, RdmColumnType.STRING, MAXPKSIZE));
		addColumn(LVAR_WF_INST, RdmColumnType.STRING);
		addColumn(LVAR_TASK_NAME, RdmColumnType.STRING);
		addColumn(LVAR_VAR_NAME, RdmColumnType.STRING);
		// The value is the only LONGTEXT column here; the name and id columns use the STRING type.
		addColumn(LVAR_VALUE, RdmColumnType.LONGTEXT);
	}
}
