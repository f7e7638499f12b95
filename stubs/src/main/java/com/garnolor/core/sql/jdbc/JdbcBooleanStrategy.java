// Stand-in for the host platform's boolean strategy: BOOLEAN/BIT values as Boolean.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcBooleanStrategy extends BaseJdbcStrategy {

    public static final JdbcBooleanStrategy INSTANCE = new JdbcBooleanStrategy(Types.BOOLEAN);

    public JdbcBooleanStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        boolean b = rs.getBoolean(index);
        return rs.wasNull() ? null : Boolean.valueOf(b);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        boolean b = cs.getBoolean(index);
        return cs.wasNull() ? null : Boolean.valueOf(b);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        boolean b = value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
        ps.setBoolean(index, b);
    }
}
