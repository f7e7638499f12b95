// Stand-in for the host platform's persistence transaction: one JDBC connection, committed or rolled back once.
package com.garnolor.core.persistence;

public interface IPersistenceTransaction {

    ITableAccessor getTableAccessor(IPersistedTable table) throws PersistenceLayerException;

    /** Writes pending rows, commits and releases the connection. */
    void commit() throws PersistenceLayerException;

    /** Drops pending rows, rolls back and releases the connection. */
    void rollback() throws PersistenceLayerException;
}
