// Stand-in for the host platform's table accessor: queries and new rows of one table in a transaction.
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.ITableRowIterator;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SqlTableAccessor implements ITableAccessor {

    private final SqlPersistenceTransaction transaction;
    private final PersistedTable table;

    SqlTableAccessor(SqlPersistenceTransaction transaction, PersistedTable table) {
        this.transaction = transaction;
        this.table = table;
    }

    @Override
    public ITableRow createNew(Object id) throws PersistenceLayerException {
        transaction.getConnection();
        SqlTableRow row = new SqlTableRow(table, transaction, true);
        row.load(table.getIdColumn().getName(), id);
        transaction.addPending(row);
        return row;
    }

    @Override
    public ITableRowIterator findSorted(Map<String, Object> params, List<OrderingDefinition> ordering, int offset, int count)
            throws PersistenceLayerException {
        transaction.flush();
        StringBuilder sql = new StringBuilder("SELECT ");
        boolean first = true;
        for (PersistenceColumnInfo col : table.getColumns()) {
            sql.append(first ? "" : ", ").append(col.getName());
            first = false;
        }
        sql.append(" FROM ").append(table.getName());
        List<PersistenceColumnInfo> paramCols = new ArrayList<PersistenceColumnInfo>();
        List<Object> paramValues = new ArrayList<Object>();
        try {
            if (params != null && !params.isEmpty()) {
                first = true;
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    PersistenceColumnInfo col = table.column(e.getKey());
                    sql.append(first ? " WHERE " : " AND ").append(col.getName());
                    first = false;
                    if (e.getValue() == null) {
                        sql.append(" IS NULL");
                    } else {
                        sql.append(" = ?");
                        paramCols.add(col);
                        paramValues.add(e.getValue());
                    }
                }
            }
            if (ordering != null && !ordering.isEmpty()) {
                first = true;
                for (OrderingDefinition o : ordering) {
                    sql.append(first ? " ORDER BY " : ", ").append(table.column(o.getColumn()).getName());
                    sql.append(' ').append(o.getSortType().name());
                    first = false;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new PersistenceLayerException(e.getMessage(), e);
        }
        PreparedStatement ps = null;
        try {
            ps = transaction.getConnection().prepareStatement(sql.toString());
            for (int i = 0; i < paramCols.size(); i++) {
                PersistedTable.strategy(paramCols.get(i).getType()).toSqlStatement(i + 1, paramValues.get(i), ps);
            }
            return new RowIterator(ps, ps.executeQuery(), offset, count);
        } catch (SQLException e) {
            closeQuietly(ps);
            throw new PersistenceLayerException("query on " + table.getName() + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public ITableRow findFirst(Map<String, Object> params) throws PersistenceLayerException {
        ITableRowIterator it = findSorted(params, null, 0, 1);
        try {
            return it.hasNext() ? it.next() : null;
        } finally {
            it.close();
        }
    }

    private static void closeQuietly(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    /** Reads rows lazily, skipping {@code offset} rows and stopping after {@code count}. */
    private class RowIterator implements ITableRowIterator {

        private final PreparedStatement ps;
        private final ResultSet rs;
        private int toSkip;
        private int left;
        private Boolean hasRow;

        RowIterator(PreparedStatement ps, ResultSet rs, int offset, int count) {
            this.ps = ps;
            this.rs = rs;
            this.toSkip = Math.max(0, offset);
            this.left = count;
        }

        @Override
        public boolean hasNext() throws PersistenceLayerException {
            if (hasRow == null) {
                try {
                    boolean has = left > 0;
                    while (has && toSkip > 0) {
                        has = rs.next();
                        toSkip--;
                    }
                    hasRow = has && rs.next();
                } catch (SQLException e) {
                    throw new PersistenceLayerException("cannot read " + table.getName() + ": " + e.getMessage(), e);
                }
            }
            return hasRow;
        }

        @Override
        public ITableRow next() throws PersistenceLayerException {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException();
            }
            hasRow = null;
            left--;
            SqlTableRow row = new SqlTableRow(table, transaction, false);
            try {
                int i = 1;
                for (PersistenceColumnInfo col : table.getColumns()) {
                    row.load(col.getName(), PersistedTable.strategy(col.getType()).fromResultSet(i++, rs));
                }
            } catch (SQLException e) {
                throw new PersistenceLayerException("cannot read " + table.getName() + ": " + e.getMessage(), e);
            }
            return row;
        }

        @Override
        public void close() {
            try {
                rs.close();
            } catch (SQLException e) {
                // ignored
            }
            closeQuietly(ps);
        }
    }
}
