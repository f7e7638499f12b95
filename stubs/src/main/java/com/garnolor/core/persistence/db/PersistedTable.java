// Stand-in for the host platform's persisted table: name, columns and id column of a registered table.
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcClobStrategy;
import com.garnolor.core.sql.jdbc.JdbcDatetimeStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongIntegerStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;

import java.util.ArrayList;
import java.util.List;

/** A table registered with {@link SqlPersistenceLayer}; column names match case-insensitively. */
class PersistedTable implements IPersistedTable {

    private final String name;
    private final List<PersistenceColumnInfo> columns;
    private final PersistenceColumnInfo idColumn;

    PersistedTable(String name, List<PersistenceColumnInfo> columns, String idColumn) {
        this.name = name;
        this.columns = new ArrayList<PersistenceColumnInfo>(columns);
        this.idColumn = findColumn(idColumn);
        if (this.idColumn == null) {
            throw new IllegalArgumentException("id column '" + idColumn + "' is not a column of table " + name);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    List<PersistenceColumnInfo> getColumns() {
        return columns;
    }

    PersistenceColumnInfo getIdColumn() {
        return idColumn;
    }

    /** @return the column, or null */
    PersistenceColumnInfo findColumn(String column) {
        for (PersistenceColumnInfo c : columns) {
            if (c.getName().equalsIgnoreCase(column)) {
                return c;
            }
        }
        return null;
    }

    /** @return the column; an unknown name throws IllegalArgumentException */
    PersistenceColumnInfo column(String column) {
        PersistenceColumnInfo c = findColumn(column);
        if (c == null) {
            throw new IllegalArgumentException("table " + name + " has no column '" + column + "'");
        }
        return c;
    }

    static IJdbcIOStrategy strategy(PersistenceColumnType type) {
        switch (type) {
            case LONG_INTEGER:
                return JdbcLongIntegerStrategy.INSTANCE;
            case DATETIME:
                return JdbcDatetimeStrategy.INSTANCE;
            case CLOB:
                return JdbcClobStrategy.INSTANCE;
            default:
                return JdbcStringStrategy.INSTANCE;
        }
    }
}
