// Stand-in for the host platform's fallback strategy: values of other SQL types through getObject/setObject.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Used for SQL types without a dedicated strategy, including an unknown one; null is written as Types.NULL. */
public class JdbcObjectStrategy extends BaseJdbcStrategy {

    public JdbcObjectStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public void toSqlStatement(int index, Object value, PreparedStatement ps) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else {
            setValue(index, value, ps);
        }
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getObject(index);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        return cs.getObject(index);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setObject(index, value);
    }
}
