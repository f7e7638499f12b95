// Stand-in for the host platform's JDBC strategy base: keeps the SQL type and handles NULL on write.
package com.garnolor.core.sql.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Base of the strategies: null values are written with setNull, others by {@link #setValue}. */
public abstract class BaseJdbcStrategy implements IJdbcIOStrategy {

    private final int sqlType;

    protected BaseJdbcStrategy(int sqlType) {
        this.sqlType = sqlType;
    }

    @Override
    public int getSqlType() {
        return sqlType;
    }

    @Override
    public void toSqlStatement(int index, Object value, PreparedStatement ps) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType);
        } else {
            setValue(index, value, ps);
        }
    }

    /** Sets a non-null value. */
    protected abstract void setValue(int index, Object value, PreparedStatement ps) throws SQLException;

    /** Converts a value to a Number, parsing its text when it is not one. */
    protected static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        return new java.math.BigDecimal(value.toString().trim());
    }
}
