// Stand-in for the host platform's JDBC strategy factory: picks the typed read/write strategy for a java.sql.Types constant.
package com.garnolor.core.sql.jdbc;

import java.sql.Types;

public final class JdbcStrategyFactory {

    private JdbcStrategyFactory() {
    }

    /**
     * Returns the strategy for a SQL type; the strategy reports that same type from
     * {@link IJdbcIOStrategy#getSqlType()}. Unknown types get a getObject/setObject strategy.
     */
    public static IJdbcIOStrategy getStrategyForSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return new JdbcStringStrategy(sqlType);
            case Types.CLOB:
            case Types.NCLOB:
                return new JdbcClobStrategy(sqlType);
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new JdbcBlobStrategy(sqlType);
            case Types.BIT:
            case Types.BOOLEAN:
                return new JdbcBooleanStrategy(sqlType);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return new JdbcIntegerStrategy(sqlType);
            case Types.BIGINT:
                return new JdbcLongStrategy(sqlType);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new JdbcDecimalStrategy(sqlType);
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return new JdbcDoubleStrategy(sqlType);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return new JdbcDatetimeStrategy(sqlType);
            default:
                return new JdbcObjectStrategy(sqlType);
        }
    }
}
