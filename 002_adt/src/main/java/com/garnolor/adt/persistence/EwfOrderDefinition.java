/*
 * Pairs one EWF column with a sort direction; a list of these forms the ordering argument accepted
 * by the EwfTableAccessor visit and find methods.
 */
package com.garnolor.adt.persistence;

/**
 * Ordering definition of EWF.
 */
public class EwfOrderDefinition
{
    private final EwfColumnType columnName;
    private final boolean desc;

    public EwfOrderDefinition(EwfColumnType columnName, boolean desc)
    {
        this.columnName = columnName;
        this.desc = desc;
    }

    public EwfColumnType getColumnName()
    {
        return columnName;
    }

    public boolean isDesc()
    {
        return desc;
    }
}
