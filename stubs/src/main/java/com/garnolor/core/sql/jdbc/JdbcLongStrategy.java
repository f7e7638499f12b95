// Stand-in for the host platform's long strategy: BIGINT values as Long.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcLongStrategy extends BaseJdbcStrategy {

    public static final JdbcLongStrategy INSTANCE = new JdbcLongStrategy(Types.BIGINT);

    public JdbcLongStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        long v = rs.getLong(index);
        return rs.wasNull() ? null : Long.valueOf(v);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        long v = cs.getLong(index);
        return cs.wasNull() ? null : Long.valueOf(v);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setLong(index, toNumber(value).longValue());
    }
}
