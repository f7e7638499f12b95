// Stand-in for the host platform's CLOB strategy: character large objects as String.
package com.garnolor.core.sql.jdbc;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Reads with getString (drivers convert CLOB/TEXT columns), writes with a character stream. */
public class JdbcClobStrategy extends BaseJdbcStrategy {

    public static final JdbcClobStrategy INSTANCE = new JdbcClobStrategy(Types.CLOB);

    public JdbcClobStrategy(int sqlType) {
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
        String s = value.toString();
        ps.setCharacterStream(index, new StringReader(s), s.length());
    }
}
