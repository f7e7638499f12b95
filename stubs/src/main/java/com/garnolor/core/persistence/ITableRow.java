// Stand-in for the host platform's table row: column values of one row.
package com.garnolor.core.persistence;

public interface ITableRow {

    Object getValue(String column);

    /** Changes a value; the change is written at commit. */
    void setValue(String column, Object value);

    /** Deletes the row within the transaction. */
    void delete() throws PersistenceLayerException;
}
