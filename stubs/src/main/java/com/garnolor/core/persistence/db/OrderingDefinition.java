// Stand-in for the host platform's ordering definition: a column and its sort direction.
package com.garnolor.core.persistence.db;

public class OrderingDefinition {

    private final String column;
    private final SortType sortType;

    public OrderingDefinition(String column, SortType sortType) {
        this.column = column;
        this.sortType = sortType;
    }

    public String getColumn() {
        return column;
    }

    public SortType getSortType() {
        return sortType;
    }
}
