// Stand-in for the host platform's row iterator: rows of a query, read as they are asked for.
package com.garnolor.core.persistence;

public interface ITableRowIterator {

    boolean hasNext() throws PersistenceLayerException;

    ITableRow next() throws PersistenceLayerException;

    /** Releases the underlying result set. */
    void close();
}
