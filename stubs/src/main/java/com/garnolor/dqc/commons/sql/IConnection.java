// Stand-in for the host platform's database connection: a thin wrapper over a JDBC connection.
package com.garnolor.dqc.commons.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IConnection {

    PreparedStatement prepareStatement(String sql) throws SQLException;

    CallableStatement prepareCall(String sql) throws SQLException;

    /** Closes the underlying JDBC connection. */
    void close() throws SQLException;
}
