/*
 * Describes the table behind the instance id sequence, which has a single long integer primary key
 * column. insertNewId writes one id per call in its own transaction, and getIdColumn returns the
 * key column resolved once in the constructor.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.SQLException;
import java.util.Collections;

/**
 * Table backing the instance id sequence.
 */
public class EwfDbSequenceTable extends EwfTable {

	static final String DB_TABLE_SEQUENCE = "wf_sequence";

	static final String SEQUENCE_ID = "id";
	
	private final IRdmTableNaturalColumn idColumn;

	public EwfDbSequenceTable(String prefix, IRdmPersistenceLayer persistenceLayer) throws SQLException {
		super(persistenceLayer, prefix, DB_TABLE_SEQUENCE);
		// Resolved after the base constructor has returned, and cached so getIdColumn needs no
		// further lookup.
		idColumn = getPhysicalTable().getColumn(SEQUENCE_ID);
	}

	@Override
	protected void setupColumns() {
		// Unlike the other tables, the key is numeric and given no size limit.
		addPk(addColumn(SEQUENCE_ID, RdmColumnType.LONG_INTEGER));
	}

	public void insertNewId(Long id) {
		getAccessor().runInTransaction(t -> {
			getAccessor().create(Collections.singletonMap(SEQUENCE_ID, id), t);
			return true;
		});
		
	}
	
	public IRdmTableNaturalColumn getIdColumn() {
		return idColumn;
	}
}
