// Stand-in for the host platform's floating point strategy: REAL/FLOAT/DOUBLE values as Double.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcDoubleStrategy extends BaseJdbcStrategy {

    public JdbcDoubleStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        double v = rs.getDouble(index);
        return rs.wasNull() ? null : Double.valueOf(v);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        double v = cs.getDouble(index);
        return cs.wasNull() ? null : Double.valueOf(v);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setDouble(index, toNumber(value).doubleValue());
    }
}
