// Stand-in for the host platform's database driver configuration: a named JDBC driver class.
package com.garnolor.dqc.commons.sql;

/**
 * Plain bean describing a configured database driver: its name (which data sources refer to by
 * {@link DataSourceConfiguration#getDriverName()}) and its JDBC driver class.
 */
public class DatabaseDriverConfiguration {

    private String name;
    private String driverClass;

    public DatabaseDriverConfiguration() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }
}
