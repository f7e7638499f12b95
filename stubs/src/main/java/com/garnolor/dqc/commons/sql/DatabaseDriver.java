// Stand-in for the host platform's database driver: a driver declared in the runtime configuration.
package com.garnolor.dqc.commons.sql;

/** Driver made from its configuration; the JDBC driver class is loaded when a connection is made. */
public class DatabaseDriver implements IDatabaseDriver {

    private final DatabaseDriverConfiguration configuration;

    public DatabaseDriver(DatabaseDriverConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public DatabaseDriverConfiguration getConfiguration() {
        return configuration;
    }
}
