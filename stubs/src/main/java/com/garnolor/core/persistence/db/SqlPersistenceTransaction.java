// Stand-in for the host platform's persistence transaction: one JDBC connection without auto-commit.
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.ITableAccessor;
import com.garnolor.core.persistence.PersistenceLayerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Pending (new or changed) rows are written before each query and at commit. */
class SqlPersistenceTransaction implements IPersistenceTransaction {

    private final Connection connection;
    private final List<SqlTableRow> pending = new ArrayList<SqlTableRow>();
    private boolean ended;

    SqlPersistenceTransaction(Connection connection) {
        this.connection = connection;
    }

    @Override
    public ITableAccessor getTableAccessor(IPersistedTable table) throws PersistenceLayerException {
        getConnection();
        if (!(table instanceof PersistedTable)) {
            throw new PersistenceLayerException("table was not registered with a persistence layer");
        }
        return new SqlTableAccessor(this, (PersistedTable) table);
    }

    /** @return the open connection */
    Connection getConnection() throws PersistenceLayerException {
        if (ended) {
            throw new PersistenceLayerException("transaction already ended");
        }
        return connection;
    }

    void addPending(SqlTableRow row) {
        if (!pending.contains(row)) {
            pending.add(row);
        }
    }

    void removePending(SqlTableRow row) {
        pending.remove(row);
    }

    /** Writes the pending rows. */
    void flush() throws PersistenceLayerException {
        Connection c = getConnection();
        try {
            for (SqlTableRow row : pending) {
                row.write(c);
            }
            pending.clear();
        } catch (SQLException e) {
            throw new PersistenceLayerException("cannot write rows: " + e.getMessage(), e);
        }
    }

    @Override
    public void commit() throws PersistenceLayerException {
        getConnection();
        boolean done = false;
        try {
            flush();
            connection.commit();
            done = true;
        } catch (SQLException e) {
            throw new PersistenceLayerException("commit failed: " + e.getMessage(), e);
        } finally {
            if (!done) {
                try {
                    connection.rollback();
                } catch (SQLException e) {
                    // the commit error is reported
                }
            }
            end();
        }
    }

    @Override
    public void rollback() throws PersistenceLayerException {
        getConnection();
        pending.clear();
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new PersistenceLayerException("rollback failed: " + e.getMessage(), e);
        } finally {
            end();
        }
    }

    private void end() {
        ended = true;
        try {
            connection.close();
        } catch (SQLException e) {
            // nothing more to do with it
        }
    }
}
