/*
 * Describes the link evaluation table for the shared table base: a string primary key plus the
 * instance id, the source and target task names and a state, all stored as strings. setupColumns
 * registers these columns, and the prefix is handed to the base constructor with the table name.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

import java.sql.SQLException;

public class EwfDbLinkEvalTable extends EwfTable {

	static final String DB_TABLE_LINK_EVAL = "wf_lnkeval";

	static final String LEVAL_COL_PK = "id";

	static final String LEVAL_INST_ID = "inst_id";

	static final String LEVAL_COL_FROM = "task_from";

	static final String LEVAL_COL_TO = "task_to";

	static final String LEVAL_COL_STATE = "state";

	public EwfDbLinkEvalTable(String prefix, IRdmPersistenceLayer persistenceLayer) throws SQLException {
		super(persistenceLayer, prefix, DB_TABLE_LINK_EVAL);
	}

	@Override
	protected void setupColumns() {
		// Only id is a key; inst_id is a plain string column.
		addPk(addColumn(LEVAL_COL_PK, RdmColumnType.STRING, MAXPKSIZE));
		addColumn(LEVAL_INST_ID, RdmColumnType.STRING);
		addColumn(LEVAL_COL_FROM, RdmColumnType.STRING);
		addColumn(LEVAL_COL_TO, RdmColumnType.STRING);
		addColumn(LEVAL_COL_STATE, RdmColumnType.STRING);
	}
}
