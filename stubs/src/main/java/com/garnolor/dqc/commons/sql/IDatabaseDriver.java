// Stand-in for the host platform's database driver: a configured JDBC driver.
package com.garnolor.dqc.commons.sql;

public interface IDatabaseDriver {

    /** @return the configuration of the driver, or null for a driver not declared in configuration */
    DatabaseDriverConfiguration getConfiguration();
}
