// Stand-in for the host platform's JDBC connector: one open connection with metadata and quoting helpers.
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Holds one JDBC connection of a data source between {@link #open(boolean)} and {@link #close()}. */
public class Connector {

    private final IDataSource dataSource;
    private Connection connection;
    private String quote;

    private Connector(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Connector getConnector(IDataSource dataSource) {
        return new Connector(dataSource);
    }

    /**
     * Opens the connection.
     *
     * @param transactional false for auto-commit mode
     */
    public void open(boolean transactional) throws SQLException {
        javax.sql.DataSource ds = dataSource.getAdapter(javax.sql.DataSource.class);
        if (ds == null) {
            throw new SQLException("data source cannot give JDBC connections");
        }
        connection = ds.getConnection();
        connection.setAutoCommit(!transactional);
        String q = connection.getMetaData().getIdentifierQuoteString();
        quote = q == null || q.trim().isEmpty() ? "" : q.trim();
    }

    /** Quotes a name with the database's identifier quote. */
    public String quoteName(String name) {
        return quote + name + quote;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * Reads the columns of a table from the JDBC metadata; the name is tried as given, then upper
     * and lower case.
     *
     * @return the table info, or null when the table does not exist
     */
    public IDmdTableInfo getTableInfo(String tableName) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        String[] candidates = {tableName, tableName.toUpperCase(), tableName.toLowerCase()};
        for (String candidate : candidates) {
            final List<IDmdColumn> cols = new ArrayList<IDmdColumn>();
            try (ResultSet rs = md.getColumns(null, null, candidate, null)) {
                while (rs.next()) {
                    final String colName = rs.getString("COLUMN_NAME");
                    cols.add(new IDmdColumn() {
                        @Override
                        public String getColumnName() {
                            return colName;
                        }
                    });
                }
            }
            if (!cols.isEmpty()) {
                return new IDmdTableInfo() {
                    @Override
                    public IDmdColumn[] getColumns() {
                        return cols.toArray(new IDmdColumn[cols.size()]);
                    }
                };
            }
        }
        return null;
    }

    public void close() throws SQLException {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } finally {
                connection.close();
                connection = null;
            }
        }
    }
}
