// Stand-in for the host platform's date/time strategy: DATE, TIME and TIMESTAMP values as java.util.Date subclasses.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/** DATE columns use java.sql.Date, TIME java.sql.Time, everything else java.sql.Timestamp. */
public class JdbcDatetimeStrategy extends BaseJdbcStrategy {

    public static final JdbcDatetimeStrategy INSTANCE = new JdbcDatetimeStrategy(Types.TIMESTAMP);

    public JdbcDatetimeStrategy(int sqlType) {
        super(sqlType);
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        switch (getSqlType()) {
            case Types.DATE:
                return rs.getDate(index);
            case Types.TIME:
                return rs.getTime(index);
            default:
                return rs.getTimestamp(index);
        }
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement cs) throws SQLException {
        switch (getSqlType()) {
            case Types.DATE:
                return cs.getDate(index);
            case Types.TIME:
                return cs.getTime(index);
            default:
                return cs.getTimestamp(index);
        }
    }

    @Override
    protected void setValue(int index, Object value, PreparedStatement ps) throws SQLException {
        if (!(value instanceof Date)) {
            ps.setObject(index, value, getSqlType());
            return;
        }
        long time = ((Date) value).getTime();
        switch (getSqlType()) {
            case Types.DATE:
                ps.setDate(index, new java.sql.Date(time));
                break;
            case Types.TIME:
                ps.setTime(index, new java.sql.Time(time));
                break;
            default:
                ps.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value : new Timestamp(time));
        }
    }
}
