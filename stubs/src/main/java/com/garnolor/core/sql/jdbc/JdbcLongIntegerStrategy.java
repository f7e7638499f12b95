// Stand-in for the host platform's long-integer strategy: BIGINT id/key columns as Long.
package com.garnolor.core.sql.jdbc;

import java.sql.Types;

/** Same reading and writing as {@link JdbcLongStrategy}; used for "long integer" columns of the persistence layers. */
public class JdbcLongIntegerStrategy extends JdbcLongStrategy {

    public static final JdbcLongIntegerStrategy INSTANCE = new JdbcLongIntegerStrategy(Types.BIGINT);

    public JdbcLongIntegerStrategy(int sqlType) {
        super(sqlType);
    }
}
