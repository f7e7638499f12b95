package com.garnolor.adt.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Persistance layer for EWF storage.
 */
public interface EwfTableAccessor
{
    /**
     * Visits records matching given criteria.
     * @param visitor MANDATORY - visitor to get returned rows.
     * @param filter OPTIONAL - map consists of column name and object which is used be condition type for each column.
     * @param ordering OPTIONAL - required ordering.
     * @param paging OPTIONAL - paging object.
     * @param cust OPTIONAL - if passed allow to handle advanced filtering strategies.
     * @param transaction OPTIONAL - transaction to call within.
     */
    void visit(Consumer<EwfTableRow> visitor, Map<String, Object> filter, List<EwfOrderDefinition> ordering, EwfPaging paging,
               BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> cust, IRdmTransaction transaction);

    /**
     * Returns records matching given criteria.
     * @param filter OPTIONAL - map consists of column name and object which is used be condition type for each column.
     * @param ordering OPTIONAL - required ordering.
     * @param paging OPTIONAL - paging object.
     * @param cust OPTIONAL - if passed allow to handle advanced filtering strategies.
     * @param transaction OPTIONAL - transaction to call within.
     * @return list of matching records.
     */
    default List<EwfTableRow> find(Map<String, Object> filter, List<EwfOrderDefinition> ordering, EwfPaging paging, BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> cust, IRdmTransaction transaction)
    {
        // Collects every row the visitor receives, so an unpaged query with no filter loads the
        // whole result into memory.
        List<EwfTableRow> res = new ArrayList<>();
        // The same arguments are passed through unchanged, so find and visit always match exactly
        // the same rows in the same order.
        this.visit(res::add, filter, ordering, paging, cust, transaction);
        return res;
    }

    /**
     * Delete records matched by filter.
     * @param filter OPTIONAL - map consists of column name and object which is used be condition type for each column.
     * @param transaction OPTIONAL - transaction to call within.
     * @return number of deleted records.
     */
    long delete(Map<String, Object> filter, IRdmTransaction transaction);

    /**
     * Count rows of given criteria.
     * @param filter OPTIONAL - map consists of column name and object which is used be condition type for each column.
     * @param cust OPTIONAL - if passed allow to handle advanced filtering strategies.
     * @param transaction OPTIONAL - transaction to call within.
     * @return number of records.
     */
    long count(Map<String, Object> filter, BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> cust, IRdmTransaction transaction);

    /**
     * Find single record by its Primary key.
     * @param pkId MANDATORY - primary key.
     * @param transaction OPTIONAL - transaction to call within.
     * @return single step in EWF. Can be null if not found.
     */
    EwfTableRow findByPk(String pkId, Object pkVal, IRdmTransaction transaction);

    /**
     * Create given row.
     * @param row MANDATORY - row to persist.
     * @param transaction OPTIONAL - transaction to call within.
     * @return created row.
     */
    EwfTableRow create(Map<String, Object> row, IRdmTransaction transaction);

    /**
     * Updates given row
     * @param row MANDATORY - row to update.
     * @param pkId MANDATORY - primary key.
     * @param transaction OPTIONAL - transaction to call within.
     */
    void update(EwfTableRow row, String pkId, IRdmTransaction transaction);

    /**
     * Run updates inside a transaction.
     * @param runner MANDATORY - update runner.
     */
    void runInTransaction(IRdmTransaction.IRdmTransactionRunner<Boolean> runner);
}
