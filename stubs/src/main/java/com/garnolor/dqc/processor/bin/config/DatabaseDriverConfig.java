// Stand-in for the host platform's database driver bean of the runtime configuration.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.sql.DatabaseDriverConfiguration;

public class DatabaseDriverConfig {
    private String name;
    private String driverClass;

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

    /** Copies a driver configuration of the SQL layer into a runtime configuration bean. */
    public static DatabaseDriverConfig fromDatabaseDriverConfiguration(DatabaseDriverConfiguration config) {
        DatabaseDriverConfig cfg = new DatabaseDriverConfig();
        cfg.setName(config.getName());
        cfg.setDriverClass(config.getDriverClass());
        return cfg;
    }

    /** Converts this bean to the driver configuration of the SQL layer. */
    DatabaseDriverConfiguration toDatabaseDriverConfiguration() {
        DatabaseDriverConfiguration config = new DatabaseDriverConfiguration();
        config.setName(name);
        config.setDriverClass(driverClass);
        return config;
    }
}
