package com.garnolor.adt.persistence;

/**
 * This class represents a condition on a single column, optionally matched with LIKE.
 */
public class EwfCondition
{
    /**
     * Column the condition applies to; value is compared against it, with LIKE when likeMatch is
     * set.
     */
    private final EwfColumnType type;
    private final Object value;
    private final boolean likeMatch;

    /**
     * Value is kept as given, so null and pattern strings pass through to the caller that builds
     * the query.
     */
    public EwfCondition(EwfColumnType type, Object value, boolean useLike)
    {
        this.type = type;
        this.value = value;
        this.likeMatch = useLike;
    }

    public EwfColumnType getColumn()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isLikeMatch()
    {
        return likeMatch;
    }
}
