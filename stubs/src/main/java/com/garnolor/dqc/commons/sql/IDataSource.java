// Stand-in for the host platform's data source: hands out JDBC connections.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

public interface IDataSource {

    /** @return a new connection in auto-commit mode; the caller closes it */
    IConnection getNonTransactionalConnection() throws SQLException;

    /** @return the configuration the data source was made from, or null */
    DataSourceConfiguration getConfiguration();

    /**
     * Adapts the data source; {@code javax.sql.DataSource} is supported.
     *
     * @return the adapter, or null when the type is not supported
     */
    <T> T getAdapter(Class<T> type);
}
