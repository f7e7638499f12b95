// Stand-in for the host platform's table accessor: row access to one table inside a transaction.
package com.garnolor.core.persistence;

import com.garnolor.core.persistence.db.OrderingDefinition;

import java.util.List;
import java.util.Map;

public interface ITableAccessor {

    /** Creates a new row with the given id; it is inserted at commit (or before the next query). */
    ITableRow createNew(Object id) throws PersistenceLayerException;

    /**
     * Finds rows whose columns equal the given values (null means IS NULL).
     *
     * @param offset number of matching rows to skip
     * @param count maximal number of rows to return
     */
    ITableRowIterator findSorted(Map<String, Object> params, List<OrderingDefinition> ordering, int offset, int count)
            throws PersistenceLayerException;

    /** @return the first matching row, or null */
    ITableRow findFirst(Map<String, Object> params) throws PersistenceLayerException;
}
