// Stand-in for the host platform's SQL utilities: quiet closing of JDBC resources.
package com.garnolor.dqc.commons.util.sql;

import com.garnolor.dqc.commons.sql.IConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlUtils {

    private SqlUtils() {
    }

    /** Closes the connection if not null, ignoring errors. */
    public static void safeConnectionClose(IConnection c) {
        if (c != null) {
            try {
                c.close();
            } catch (SQLException | RuntimeException e) {
                // ignored
            }
        }
    }

    /** Closes the result set if not null, ignoring errors. */
    public static void safeResultSetClose(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException | RuntimeException e) {
                // ignored
            }
        }
    }

    /** Closes the statement if not null, ignoring errors. */
    public static void safeStatementClose(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException | RuntimeException e) {
                // ignored
            }
        }
    }
}
