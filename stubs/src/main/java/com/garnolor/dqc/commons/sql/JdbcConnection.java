// Stand-in for the host platform's connection implementation: delegates to a java.sql.Connection.
package com.garnolor.dqc.commons.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** {@link IConnection} over a plain JDBC connection. */
class JdbcConnection implements IConnection {

    private final Connection connection;

    JdbcConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return connection.prepareCall(sql);
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
