/*
 * Rebuilds out-of-date workflow tables and then reseeds the instance id sequence. upgrade walks
 * the given tables; each whose needsUpgrade is true goes through upgradeTable, which logs the
 * column diff, creates a temporary table with the target schema, copies the columns both schemas
 * share with one insert-select, drops the old table and renames the temporary one into its place.
 * Once any table has been rebuilt, initSeq reads every instance id and seeds the sequence with the
 * largest. Column names are matched case-insensitively, and data in columns the target lacks is
 * not copied.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.runtime.state.storage.DbSequence;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.xrdm.dblayer.persistence.DbTablesChecker;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmColumnDiff;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Table upgrade helper.
 */
public class EwfDbTableUpgrade {

	/**
	 * Report the table change.
	 * 
	 * @param table
	 * @param diff
	 * @param logger
	 */
	public static void report(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableDiff diff, ILogger logger) {
		// One log line per column difference; the database column part appears only when the diff
		// has a database column.
		for (IRdmColumnDiff dc : diff.getColumnDiffs()) {
			ISqlColumn dbc = dc.getDbColumn();
			String dbcs = "";
			if (dbc != null) {
				dbcs = " -> " + dbc.getName() + "(" + dbc.getType() + ")";
			}
			IRdmTableNaturalColumn nc = table.getColumn(dc.getColumnName());
			logger.info("Column " + dc.getColumnName() + ": " + nc + dbcs + " " + dc.getDiffType());
		}
	}

	/**
	 * Upgrade table schema while copying data into it.
	 * @param rds
	 * @param layer
	 * @param table
	 * @param logger
	 * @throws SQLException
	 */
	private static void upgradeTable(RdmDataSource rds, IRdmPersistenceLayer layer, EwfTable table, ILogger logger) throws SQLException {
		boolean isInst = table instanceof EwfDbInstancesTable;
		IRdmPersistenceLayer.IRdmPhysicalTable physicalTable = table.getPhysicalTable();
		final String tableName = physicalTable.getName();
		logger.info("Upgrading table " + tableName);
		DbTablesChecker checker = new DbTablesChecker(rds);
		IRdmTableDiff diff = checker.checkTable(physicalTable);
		report(physicalTable, diff, logger);
		ITableCreator<RdmColumnType> creator = layer.createTableCreator(null, null);
		// The temporary table and the rename target both come from getPhysicalDbTableInfo, so the
		// renamed table has the target schema.
		ITableCreator.ITableHandle tmpHandle = creator.createTmpTable(table.getPhysicalDbTableInfo(layer));
		PhysicalDbTableInfo<RdmColumnType> tgtTableInfo = table.getPhysicalDbTableInfo(layer);
		// Target names are lower-cased so existing columns match whatever case the database
		// reports.
		final Collection<String> tgtCols = Arrays.stream(physicalTable.getColumns()).map(t -> t.getName().toLowerCase()).collect(Collectors.toSet());
		final Connector c = Connector.getConnector(DataSourceImpl.create(rds.getDataSource(), null, null));
		c.open(false);
		Collection<String> src = new ArrayList<String>();
		Collection<String> tgt = new ArrayList<String>();
		IDmdTableInfo srcTable = c.getTableInfo(tableName);
		// Source and target lists grow together with the same name, so position i in one pairs
		// with position i in the other.
		Arrays.asList(srcTable.getColumns()).stream().map(IDmdColumn::getColumnName).filter(n -> tgtCols.contains(n.toLowerCase()))
			.forEach(n -> {
				src.add(n);
				tgt.add(n);
			});
		// For the instances table, a source without final_state gets its old spaced column copied
		// into final_state.
		if (isInst && src.stream().noneMatch(n -> n.equalsIgnoreCase(EwfDbInstancesTable.INST_COL_FINAL_STATE))) {
			src.add(EwfDbInstancesTable.INST_COL_FINAL_STATE_OLD);
			tgt.add(EwfDbInstancesTable.INST_COL_FINAL_STATE);
		}
		// The old table is dropped only after the copy returns; if copying throws, drop and rename
		// are skipped and the connection is still closed.
		try {
			logger.info("Copying records");
			int count = copyTable(c, tableName, tmpHandle.getName(), src, tgt);
			logger.info(count + " records copied");
			creator.dropTable(() -> tableName);
			creator.renameTable(tmpHandle, tgtTableInfo);
		} finally {
			c.close();
		}
	}

	private static int copyTable(Connector c, String srcTab, String tgtTab, Collection<String> src, Collection<String> tgt) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// Builds e.g. insert into tmp (id, state) select id, state from wf_instances, every name
		// quoted by the connector; the two lists must match in length and order.
		sql.append("insert into ").append(c.quoteName(tgtTab)).append(" (");
		appendColumnList(sql, tgt, c);
		sql.append(") select ");
		appendColumnList(sql, src, c);
		sql.append(" from ").append(c.quoteName(srcTab));
		PreparedStatement ps = c.prepareStatement(sql.toString());
		// The count is the number of inserted rows as reported by executeUpdate.
		int out = ps.executeUpdate();
		ps.close();
		return out;
	}

	private static void appendColumnList(StringBuilder sb, Collection<String> list, Connector c) {
		// The flag puts a comma before every element but the first.
		boolean d = false;
		for (String elm : list) {
			if (d) {
				sb.append(", ");
			}
			sb.append(c.quoteName(elm));
			d = true;
		}
	}

	/**
	 * Initialize the sequence from the maximal existing instance id.
	 * 
	 * @param rds
	 * @param layer
	 * @param prefix
	 * @param seqTable
	 * @param instTable
	 * @param logger
	 * @throws SQLException
	 */
	private static void initSeq(RdmDataSource rds, IRdmPersistenceLayer layer, String prefix, EwfDbSequenceTable seqTable, EwfDbInstancesTable instTable, ILogger logger) throws SQLException {
		// Reads the instance table's first key column from every row.
		IRdmTableNaturalColumn idColumn = instTable.getPhysicalTable().getPkColumns()[0];
		IRdmSqlBuilder maxSelectStr = layer.createSqlSelectBuilder()
				.append("select ")
				.append(idColumn)
				.append(" from ")
				.append(instTable);
		IRdmTableNaturalColumn[] cols = new IRdmTableNaturalColumn[] { idColumn };
		IRdmSelect maxSelect = layer.createSelect(maxSelectStr, cols, null);
		List<IRdmRow> select = maxSelect.select();
		long max = 0;
		for (IRdmRow row : select) {
			Object val = row.getValue(idColumn);
			if (val == null) {
				continue;
			}
			// Ids are parsed as decimal longs, and a non-numeric id makes parseLong throw
			// NumberFormatException; e.g. ids "3", "17", "9" give max 17.
			long num = Long.parseLong(val.toString());
			if (num > max) {
				max = num;
			}
		}
		// No rows, or no id above zero, leave the sequence untouched.
		if (max == 0) {
			return;
		}

		logger.info("Initialize sequence " + seqTable.getPhysicalTable().getName() + " from maximal instance id " + max);
		new DbSequence(layer, seqTable).init(max);
	}

	/**
	 * Upgrade a group of tables while filling the sequence table.
	 * 
	 * @param rds
	 * @param layer
	 * @param logger
	 * @param prefix
	 * @param seqTable
	 * @param tables
	 * @throws SQLException
	 */
	public static void upgrade(RdmDataSource rds, IRdmPersistenceLayer layer, ILogger logger, String prefix, EwfDbSequenceTable seqTable, EwfTable... tables) throws SQLException {
		boolean any = false;
		EwfDbInstancesTable instTable = null;
		// If several instances tables are passed, the last one is used for seeding.
		for (EwfTable table : tables) {
			if (table instanceof EwfDbInstancesTable) {
				instTable = (EwfDbInstancesTable)table;
			}
			if (table.needsUpgrade()) {
				upgradeTable(rds, layer, table, logger);
				any = true;
			}
		}
		if (any) {
			// Runs after all rebuilds, so the ids come from the upgraded instances table.
			initSeq(rds, layer, prefix, seqTable, instTable, logger);
		}
	}
}
