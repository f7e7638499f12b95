// Stand-in for the host platform's decimal strategy: DECIMAL/NUMERIC values as BigDecimal.
package com.garnolor.core.sql.jdbc;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcDecimalStrategy extends BaseJdbcStrategy {

    public JdbcDecimalStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getBigDecimal(index);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        return cs.getBigDecimal(index);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim()));
    }
}
