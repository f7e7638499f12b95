// Stand-in for the host platform's BLOB strategy: binary values as byte[].
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcBlobStrategy extends BaseJdbcStrategy {

    public static final JdbcBlobStrategy INSTANCE = new JdbcBlobStrategy(Types.BLOB);

    public JdbcBlobStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getBytes(index);
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        return cs.getBytes(index);
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        if (value instanceof byte[]) {
            ps.setBytes(index, (byte[]) value);
        } else {
            ps.setObject(index, value, getSqlType());
        }
    }
}
