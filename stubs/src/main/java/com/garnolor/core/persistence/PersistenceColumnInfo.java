// Stand-in for the host platform's persistence column description: name and type of a column.
package com.garnolor.core.persistence;

public class PersistenceColumnInfo {

    private final String name;
    private final PersistenceColumnType type;

    public PersistenceColumnInfo(String name, PersistenceColumnType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public PersistenceColumnType getType() {
        return type;
    }
}
