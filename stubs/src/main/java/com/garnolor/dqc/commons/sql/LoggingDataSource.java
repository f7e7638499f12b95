// Stand-in for the host platform's logging data source: wraps a data source and logs connections and statements.
package com.garnolor.dqc.commons.sql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Data source wrapper that writes connection opening/closing and prepared SQL to a logger (debug level). */
public class LoggingDataSource implements IDataSource {

    private final IDataSource delegate;
    private final ILogger logger;

    private LoggingDataSource(IDataSource delegate, ILogger logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    /**
     * Wraps a data source.
     *
     * @return the wrapper, or null when {@code ds} is null; {@code ds} itself when the logger is null
     */
    public static IDataSource create(IDataSource ds, ILogger logger) {
        if (ds == null) {
            return null;
        }
        if (logger == null) {
            return ds;
        }
        return new LoggingDataSource(ds, logger);
    }

    @Override
    public IConnection getNonTransactionalConnection() throws SQLException {
        logger.debug("Opening connection" + describe());
        final IConnection c = delegate.getNonTransactionalConnection();
        return new IConnection() {
            @Override
            public PreparedStatement prepareStatement(String sql) throws SQLException {
                logger.debug("Preparing statement: " + sql);
                return c.prepareStatement(sql);
            }

            @Override
            public CallableStatement prepareCall(String sql) throws SQLException {
                logger.debug("Preparing call: " + sql);
                return c.prepareCall(sql);
            }

            @Override
            public void close() throws SQLException {
                logger.debug("Closing connection" + describe());
                c.close();
            }
        };
    }

    private String describe() {
        DataSourceConfiguration cfg = delegate.getConfiguration();
        return cfg != null && cfg.getUrl() != null ? " to " + cfg.getUrl() : "";
    }

    @Override
    public DataSourceConfiguration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public <T> T getAdapter(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return delegate.getAdapter(type);
    }
}
