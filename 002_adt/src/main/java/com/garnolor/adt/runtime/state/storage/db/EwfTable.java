/*
 * Base for the workflow tables: each subclass declares its columns, and construction builds the
 * table definition, checks it and brings the database table in line with it. The constructor's
 * order is required: setupColumns must run before the single primary key is read, and ensureTable
 * runs after both and records whether the stored table differed. Reads, deletes and counts go
 * through an accessor built over this table. The single-row lookup and the count run inside a
 * transaction callback and carry their result out through a one-element array.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfTableAccessor;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class EwfTable extends RdmPhysicalTable {

    /**
     * Size that subclasses give their string primary key column.
     */
    protected static final Integer MAXPKSIZE = 200;
    protected final EwfTableAccessor accessor;

    private final String pkColumn;
    /**
     * True when ensureTable reported a difference between the defined and the stored table; set
     * once at construction.
     */
    private final boolean needsUpgrade;

    /**
     * setupColumns runs here, before the subclass constructor body, so it may rely only on static
     * values, as the tasks table's column names are.
     */
    protected EwfTable(IRdmPersistenceLayer dbLayer, String tablePrefix, String tableName) throws SQLException {
        super(dbLayer, composeTableName(tablePrefix, tableName));
        this.setupColumns();
        this.pkColumn = this.getPkColumnName();
        // Runs after the columns and the key are registered, so the database table is compared
        // with the complete definition.
        IRdmTableDiff rdmTableDiff = dbLayer
                .ensureTable(this.getPhysicalTable(), null);
        this.needsUpgrade = rdmTableDiff.changed();
        this.accessor = new EwfDbTableAccessorImpl(dbLayer, this);
    }

    public boolean needsUpgrade() {
        return needsUpgrade;
    }

    private static String composeTableName(String tablePrefix, String tableName) {
        // A null prefix counts as empty: prefix "x_" with "wf_tasks" gives "x_wf_tasks", and null
        // gives "wf_tasks".
        String prefix = tablePrefix != null ? tablePrefix : "";
        return prefix + tableName;
    }

    protected IRdmTableNaturalColumn addColumn(String columnName, RdmColumnType columnType) {
        return addColumn(columnName, columnType, null);
    }

    protected IRdmTableNaturalColumn addColumn(String columnName, RdmColumnType columnType, Integer columnSize) {
        return getPhysicalTable().registerColumn(columnName, columnType, columnSize);
    }

    protected void addPk(IRdmTableNaturalColumn column) {
        getPhysicalTable().setColumnPk(true, column);
    }

    protected String getPkColumnName() {
        IRdmTableNaturalColumn[] columns = getPhysicalTable().getPkColumns();
        // Both zero and several key columns fail, so composite keys are rejected.
        int len = columns == null ? 0 : columns.length;
        if (len != 1) {
            throw new IllegalStateException("Table '" + getPhysicalTable().getName() +
                    "' has invalid PKs, expected single PK but table defines '" + len + "' PKs");
        }
        return columns[0].getName();
    }


    protected abstract void setupColumns();

    protected IRdmTableNaturalColumn findColumn(String name) {
        return getPhysicalTable().getColumn(name);
    }

    /**
     * The base returns null; subclasses map the column kinds they know, as the tasks table does.
     */
    public IRdmTableNaturalColumn findColumn(EwfColumnType columnType) {
        return null;
    }

    /**
     * Each column of the raw row becomes a field named after that column and holding its value.
     */
    protected EwfTableRow createResultRow(IRdmRow row) {
        return new EwfTableRow().setFields(row.getValues().entrySet().stream()
                .map(e -> new EwfTableRow.EwfTableField(((IRdmTableNaturalColumn) e.getKey()).getName(), e.getValue())));
    }

    public EwfTableAccessor getAccessor() {
        return accessor;
    }

    @SuppressWarnings("unused")
    public EwfTableRow findByPk(Object pkValue) {
        // A lambda cannot assign a local variable, so the found row is passed out through this
        // one-element array.
        EwfTableRow[] row = new EwfTableRow[1];
        accessor.runInTransaction((t) -> {
            row[0] = accessor.findByPk(pkColumn, pkValue, t);
            return false;
        });

        return row[0];
    }

    @SuppressWarnings("unused")
    public void delete(Map<String, Object> whereValues, IRdmTransaction parentTransaction) {
        accessor.delete(whereValues, parentTransaction);
    }

    @SuppressWarnings("unused")
    public void deleteByPk(Object pkValue, IRdmTransaction parentTransaction) {
        // Builds a one-entry map from the key column's name to the value and deletes through the
        // general where-clause path.
        delete(Collections.singletonMap(getPkColumnName(), pkValue), parentTransaction);
    }

    /**
     * Counts the rows that match all conditions joined by AND; no order or paging is passed. A
     * null or empty list adds no condition to the count.
     */
    public long countInstances(List<EwfCondition> filters) {
        long[] count = new long[1];

        EwfRdmFilterPartsResolver resolver = new EwfRdmFilterPartsResolver(filters,null,null,this);

        accessor.runInTransaction(t -> {
            count[0] = accessor.count(null, resolver.resolveAdditionalCustomizer(), t);
            return false;
        });

        return count[0];
    }
}
