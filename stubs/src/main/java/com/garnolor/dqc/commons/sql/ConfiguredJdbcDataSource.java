// Stand-in for the host platform's connection factory: opens JDBC connections from a data source configuration.
package com.garnolor.dqc.commons.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * {@code javax.sql.DataSource} over a {@link DataSourceConfiguration}. The JDBC driver class is
 * taken from the configured driver if given, else from the data source configuration; it is
 * loaded through the thread's context class loader. With no driver class at all the
 * {@link DriverManager} is asked.
 */
class ConfiguredJdbcDataSource implements javax.sql.DataSource {

    private final DataSourceConfiguration configuration;
    private final IDatabaseDriver driver;
    private Driver jdbcDriver;
    private PrintWriter logWriter;
    private int loginTimeout;

    ConfiguredJdbcDataSource(DataSourceConfiguration configuration, IDatabaseDriver driver) {
        this.configuration = configuration;
        this.driver = driver;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(configuration.getUser(), configuration.getPassword());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        String url = configuration.getUrl();
        if (url == null) {
            throw new SQLException("data source '" + configuration.getName() + "' has no URL");
        }
        Properties props = new Properties();
        if (user != null) {
            props.put("user", user);
        }
        if (password != null) {
            props.put("password", password);
        }
        Driver d = getJdbcDriver();
        if (d == null) {
            return DriverManager.getConnection(url, props);
        }
        Connection c = d.connect(url, props);
        if (c == null) {
            throw new SQLException("JDBC driver " + d.getClass().getName() + " does not accept URL " + url);
        }
        return c;
    }

    private synchronized Driver getJdbcDriver() throws SQLException {
        if (jdbcDriver != null) {
            return jdbcDriver;
        }
        String className = null;
        if (driver != null && driver.getConfiguration() != null) {
            className = driver.getConfiguration().getDriverClass();
        }
        if (className == null) {
            className = configuration.getDriverClass();
        }
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConfiguredJdbcDataSource.class.getClassLoader();
        }
        try {
            Class<?> cls = Class.forName(className.trim(), true, loader);
            jdbcDriver = (Driver) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SQLException("cannot load JDBC driver " + className + ": " + e, e);
        }
        return jdbcDriver;
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no parent logger");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
