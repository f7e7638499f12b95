package com.garnolor.adt.persistence;

/**
 * Paging definition of EWF: how many entries to skip and how many to return.
 */
public class EwfPaging
{
    /**
     * No range check: negative or zero values are kept as given.
     */
    private final int offset;
    private final int count;

    public EwfPaging(int offset, int count)
    {
        this.offset = offset;
        this.count = count;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getCount()
    {
        return count;
    }
}
