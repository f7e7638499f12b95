/*
 * Maps the workflow instances table: it declares the column names and types, gives typed access to
 * the columns callers filter on, and reads values out of fetched rows. setupColumns registers the
 * id column as the primary key and the remaining columns in a fixed order for the base table to
 * build its physical schema. The state column holds EwfExecutionStatus constant names:
 * statesToSqlValues writes statuses as names and resolveStatus turns names back with valueOf, so
 * both sides depend on the same enum. A single status read runs in its own transaction through the
 * accessor.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

public class EwfDbInstancesTable extends EwfTable {

	static final String PK_COL_ID = "id";

	static final String DB_TABLE_NAME = "wf_instances";

	static final String INST_COL_STARTED = "started";

	static final String INST_COL_FINISHED = "finished";

	static final String INST_COL_STATE = "state";

	/**
	 * final_state is the current name; when an upgraded instances table lacks it,
	 * EwfDbTableUpgrade copies the values from the old spaced column into this one.
	 */
	static final String INST_COL_FINAL_STATE = "final_state";

	/** Old column name */
	static final String INST_COL_FINAL_STATE_OLD = "final state";

	static final String INST_WF_NAME = "wf_name";

	static final String INST_RESUMED_ID = "resumed_id";

	static final String INST_FORCED_RESUME = "forced_resume";

	static final String INST_COL_WFLM = "wf_last_modified";

	static final String INST_RUN_VARS = "wf_run_vars";

	static final String INST_RUN_LM = "wf_run_lm";

	static final String HOST_NAME = "host_name";

	static final String HOST_ADDRESS = "host_address";

	static final String HOST_PORT = "host_port";

	static final String USER_NAME = "user_name";

	static final String CONFIG_CHANGED = "config_changed";

	public EwfDbInstancesTable(String prefix, IRdmPersistenceLayer persistenceLayer) throws SQLException {
		super(persistenceLayer, prefix, DB_TABLE_NAME);
	}

	@Override
	protected void setupColumns() {
		// The id is a string bounded by MAXPKSIZE and is the only key column; readPk, getId and
		// findByPk in readExecutionStatus all use it.
		addPk(addColumn(PK_COL_ID, RdmColumnType.STRING, MAXPKSIZE));
		addColumn(INST_COL_STARTED, RdmColumnType.DATETIME);
		addColumn(INST_COL_FINISHED, RdmColumnType.DATETIME);
		addColumn(INST_COL_STATE, RdmColumnType.STRING);
		addColumn(INST_COL_FINAL_STATE, RdmColumnType.BOOLEAN);
		addColumn(INST_WF_NAME, RdmColumnType.STRING);
		addColumn(INST_RESUMED_ID, RdmColumnType.STRING);
		addColumn(INST_FORCED_RESUME, RdmColumnType.BOOLEAN);
		addColumn(INST_COL_WFLM, RdmColumnType.DATETIME);
		addColumn(INST_RUN_VARS, RdmColumnType.BLOB);
		addColumn(INST_RUN_LM, RdmColumnType.DATETIME);
		addColumn(HOST_NAME, RdmColumnType.STRING);
		addColumn(HOST_ADDRESS, RdmColumnType.STRING);
		addColumn(HOST_PORT, RdmColumnType.INTEGER);
		addColumn(USER_NAME, RdmColumnType.STRING);
		addColumn(CONFIG_CHANGED, RdmColumnType.BOOLEAN);
	}
	
	/**
	 * Converts the stored wf_run_lm timestamp to epoch milliseconds; a row with no value gives
	 * null, not 0.
	 */
	public static Long getLastModified(EwfTableRow entry) {
		Date lm = entry.getValue(INST_RUN_LM);
		return lm != null ? lm.getTime() : null;
	}
	
	/**
	 * Get instance's last modification time.
	 * 
	 * @param entry
	 * @return Last modification time or null
	 */
	public static Long getLastModificationTime(EwfTableRow entry) {
		return getLastModified(entry);
	}

	public static String readWorkflowName(EwfTableRow row) {
		return row.getValue(INST_WF_NAME);
	}

	public static String readPk(EwfTableRow row) {
		return row.getValue(PK_COL_ID);
	}
	
	/**
	 * Each column getter looks its column up on the physical table at call time by the name
	 * registered in setupColumns.
	 */
	public IRdmTableNaturalColumn getInstanceStateColumn() {
		return getPhysicalTable().getColumn(INST_COL_STATE);
	}
	
	public IRdmTableNaturalColumn getWorkflowIdColumn() {
		return getPhysicalTable().getColumn(INST_WF_NAME);
	}

	public IRdmTableNaturalColumn getInstaceIdColumn() {
		return getPhysicalTable().getColumn(PK_COL_ID);
	}
	
	public IRdmTableNaturalColumn getUserNameColumn() {
		return getPhysicalTable().getColumn(USER_NAME);
	}
	
	public IRdmTableNaturalColumn getConfigChangedColumn() {
		return getPhysicalTable().getColumn(CONFIG_CHANGED);
	}
	
	private EwfExecutionStatus resolveStatus(EwfTableRow row) {
		return resolveStatus(row.<String>getValue(INST_COL_STATE));
	}
	
	/**
	 * A null state gives null; a string that is not an EwfExecutionStatus constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private EwfExecutionStatus resolveStatus(String value) {
		return value != null ? EwfExecutionStatus.valueOf(value) : null;
	}

	public static String getId(EwfTableRow row) {
		return (String) row.getValue(PK_COL_ID);
	}

	public EwfExecutionStatus readExecutionStatus(String instanceId) {
		// A one-element array carries the result out of the lambda, because a lambda may only
		// capture effectively final locals.
		final EwfExecutionStatus[] status = new EwfExecutionStatus[1];
		getAccessor().runInTransaction( t -> {
			// The lookup runs inside this transaction; a missing instance yields a null status
			// rather than an exception.
			EwfTableRow row = getAccessor().findByPk(getInstaceIdColumn().getName(), instanceId, t);
			status[0] = row != null ? resolveStatus(row) : null;
			return false;
		});
		return status[0];
	}

	/**
	 * Find instance column by its semantic type.
	 * 
	 * @param colType
	 * @return Column or throws an exception
	 */
	@Override
	public IRdmTableNaturalColumn findColumn(EwfColumnType colType) {
		// PK and INSTANCE_ID both resolve to the id column; only the listed semantic types are
		// mapped, and any other type throws IllegalStateException.
		switch (colType) {
		case INSTANCE_STATE:
			return findColumn(INST_COL_STATE);
		case WORKFLOW_ID:
			return findColumn(INST_WF_NAME);
		case PK:
		case INSTANCE_ID:
			return findColumn(PK_COL_ID);
		case STARTED:
			return findColumn(INST_COL_STARTED);
		case FINISHED:
			return findColumn(INST_COL_FINISHED);
		default:
			throw new IllegalStateException("Cannot resolve column type " + colType + " in EWF instances table");
		}
	}
	
	/**
	 * Converts statuses to their enum names, the form held in the state column, so a constant X
	 * becomes the string "X"; a null set gives an empty set.
	 */
	public static Set<String> statesToSqlValues(Set<EwfExecutionStatus> states) {
		return states != null ?
				states.stream().map(Enum::name).collect(Collectors.toSet())
				: Collections.emptySet();
	}
}
