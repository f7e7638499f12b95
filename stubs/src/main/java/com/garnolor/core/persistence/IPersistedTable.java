// Stand-in for the host platform's persisted table: a table registered with a persistence layer.
package com.garnolor.core.persistence;

public interface IPersistedTable {

    /** @return the table name in the database (with prefix) */
    String getName();
}
