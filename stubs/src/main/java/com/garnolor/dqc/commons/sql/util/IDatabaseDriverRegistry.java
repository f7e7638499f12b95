// Stand-in for the host platform's database driver registry: configured drivers by name.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;

public interface IDatabaseDriverRegistry {

    /** @return the driver a data source configuration asks for, or null when none is registered */
    IDatabaseDriver getDriverForDataSourceConfig(DataSourceConfiguration config);

    String[] getRegisteredDriverNames();

    /** @return the driver, or null for an unknown name */
    IDatabaseDriver getDriverByName(String name);
}
