// Stand-in for the host platform's data source configuration: name, driver, URL and credentials of one JDBC data source.
package com.garnolor.dqc.commons.sql;

/**
 * Plain bean describing a configured data source. {@code driverName} refers to a configured
 * database driver (optional); {@code driverClass} names the JDBC driver class directly.
 */
public class DataSourceConfiguration {

    private String name;
    private String driverName;
    private String driverClass;
    private String url;
    private String user;
    private String password;

    public DataSourceConfiguration() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
