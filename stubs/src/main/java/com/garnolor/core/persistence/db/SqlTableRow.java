// Stand-in for the host platform's table row: values of one row, written back through its transaction.
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.ITableRow;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** A new row is inserted, a changed row updated by its id, when the transaction flushes. */
class SqlTableRow implements ITableRow {

    private final PersistedTable table;
    private final SqlPersistenceTransaction transaction;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private boolean isNew;
    private boolean deleted;

    SqlTableRow(PersistedTable table, SqlPersistenceTransaction transaction, boolean isNew) {
        this.table = table;
        this.transaction = transaction;
        this.isNew = isNew;
    }

    /** Sets a value as read from the database, without marking the row changed. */
    void load(String column, Object value) {
        values.put(table.column(column).getName(), value);
    }

    @Override
    public Object getValue(String column) {
        return values.get(table.column(column).getName());
    }

    @Override
    public void setValue(String column, Object value) {
        if (deleted) {
            throw new IllegalStateException("row was deleted");
        }
        values.put(table.column(column).getName(), value);
        transaction.addPending(this);
    }

    @Override
    public void delete() throws PersistenceLayerException {
        if (deleted) {
            return;
        }
        deleted = true;
        transaction.removePending(this);
        if (isNew) {
            return;
        }
        PersistenceColumnInfo id = table.getIdColumn();
        String sql = "DELETE FROM " + table.getName() + " WHERE " + id.getName() + " = ?";
        try (PreparedStatement ps = transaction.getConnection().prepareStatement(sql)) {
            PersistedTable.strategy(id.getType()).toSqlStatement(1, values.get(id.getName()), ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceLayerException("cannot delete row of " + table.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Inserts a new row or updates a changed one. */
    void write(Connection c) throws SQLException {
        PersistenceColumnInfo id = table.getIdColumn();
        StringBuilder sql = new StringBuilder();
        if (isNew) {
            StringBuilder marks = new StringBuilder();
            sql.append("INSERT INTO ").append(table.getName()).append(" (");
            for (PersistenceColumnInfo col : table.getColumns()) {
                if (marks.length() > 0) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(col.getName());
                marks.append('?');
            }
            sql.append(") VALUES (").append(marks).append(')');
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                int i = 1;
                for (PersistenceColumnInfo col : table.getColumns()) {
                    PersistedTable.strategy(col.getType()).toSqlStatement(i++, values.get(col.getName()), ps);
                }
                ps.executeUpdate();
            }
            isNew = false;
        } else {
            sql.append("UPDATE ").append(table.getName()).append(" SET ");
            boolean first = true;
            for (PersistenceColumnInfo col : table.getColumns()) {
                if (col != id) {
                    sql.append(first ? "" : ", ").append(col.getName()).append(" = ?");
                    first = false;
                }
            }
            sql.append(" WHERE ").append(id.getName()).append(" = ?");
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                int i = 1;
                for (PersistenceColumnInfo col : table.getColumns()) {
                    if (col != id) {
                        PersistedTable.strategy(col.getType()).toSqlStatement(i++, values.get(col.getName()), ps);
                    }
                }
                PersistedTable.strategy(id.getType()).toSqlStatement(i, values.get(id.getName()), ps);
                ps.executeUpdate();
            }
        }
    }
}
