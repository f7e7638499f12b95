// Stand-in for the host platform's data source: connects through the configured JDBC driver.
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

/**
 * Data source made either from a configuration (driver class, URL, user, password) or from a
 * {@code javax.sql.DataSource}. Connections are plain JDBC connections, opened on each request.
 */
public class DataSourceImpl implements IDataSource {

    private final javax.sql.DataSource jdbc;
    private final DataSourceConfiguration configuration;
    private final IDatabaseDriver driver;

    private DataSourceImpl(javax.sql.DataSource jdbc, DataSourceConfiguration configuration, IDatabaseDriver driver) {
        this.jdbc = jdbc;
        this.configuration = configuration;
        this.driver = driver;
    }

    /**
     * Creates a data source from its configuration.
     *
     * @param configuration data source configuration
     * @param driver configured driver to use, or null to use the configuration's driver class
     */
    public static IDataSource create(DataSourceConfiguration configuration, IDatabaseDriver driver) {
        return new DataSourceImpl(new ConfiguredJdbcDataSource(configuration, driver), configuration, driver);
    }

    /**
     * Creates a data source over an existing JDBC data source.
     *
     * @param dataSource JDBC data source
     * @param configuration configuration to report, may be null
     * @param driver driver to report, may be null
     */
    public static IDataSource create(javax.sql.DataSource dataSource, DataSourceConfiguration configuration, IDatabaseDriver driver) {
        return new DataSourceImpl(dataSource, configuration, driver);
    }

    @Override
    public IConnection getNonTransactionalConnection() throws SQLException {
        java.sql.Connection c = jdbc.getConnection();
        c.setAutoCommit(true);
        return new JdbcConnection(c);
    }

    @Override
    public DataSourceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public <T> T getAdapter(Class<T> type) {
        if (type.isInstance(jdbc)) {
            return type.cast(jdbc);
        }
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        if (driver != null && type.isInstance(driver)) {
            return type.cast(driver);
        }
        return null;
    }
}
