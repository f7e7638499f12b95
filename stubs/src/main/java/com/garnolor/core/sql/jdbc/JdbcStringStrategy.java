// Stand-in for the host platform's string strategy: CHAR/VARCHAR values as String.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcStringStrategy extends BaseJdbcStrategy {

    public static final JdbcStringStrategy INSTANCE = new JdbcStringStrategy(Types.VARCHAR);

    public JdbcStringStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getString(index);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        return cs.getString(index);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        ps.setString(index, value.toString());
    }
}
