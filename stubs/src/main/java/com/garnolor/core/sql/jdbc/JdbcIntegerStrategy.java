// Stand-in for the host platform's integer strategy: TINYINT/SMALLINT/INTEGER values as Integer.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcIntegerStrategy extends BaseJdbcStrategy {

    public static final JdbcIntegerStrategy INSTANCE = new JdbcIntegerStrategy(Types.INTEGER);

    public JdbcIntegerStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        int v = rs.getInt(index);
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        int v = cs.getInt(index);
        return cs.wasNull() ? null : Integer.valueOf(v);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setInt(index, toNumber(value).intValue());
    }
}
