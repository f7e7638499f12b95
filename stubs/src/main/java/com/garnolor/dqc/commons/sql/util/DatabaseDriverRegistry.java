// Stand-in for the host platform's database driver registry: drivers declared in the runtime configuration.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.DatabaseDriverConfiguration;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of configured drivers, in configuration order. A data source finds its driver by
 * {@code driverName}; without one, by its {@code driverClass}; otherwise it has none.
 */
public class DatabaseDriverRegistry implements IDatabaseDriverRegistry {

    private final Map<String, IDatabaseDriver> drivers = new LinkedHashMap<String, IDatabaseDriver>();

    /** @param configs driver configurations, may be null */
    public DatabaseDriverRegistry(DatabaseDriverConfiguration[] configs) {
        if (configs != null) {
            for (DatabaseDriverConfiguration cfg : configs) {
                if (cfg != null && cfg.getName() != null) {
                    drivers.put(cfg.getName(), new DatabaseDriver(cfg));
                }
            }
        }
    }

    @Override
    public IDatabaseDriver getDriverForDataSourceConfig(DataSourceConfiguration config) {
        if (config == null) {
            return null;
        }
        if (config.getDriverName() != null) {
            return drivers.get(config.getDriverName());
        }
        if (config.getDriverClass() != null) {
            for (IDatabaseDriver d : drivers.values()) {
                if (config.getDriverClass().equals(d.getConfiguration().getDriverClass())) {
                    return d;
                }
            }
        }
        return null;
    }

    @Override
    public String[] getRegisteredDriverNames() {
        return drivers.keySet().toArray(new String[drivers.size()]);
    }

    @Override
    public IDatabaseDriver getDriverByName(String name) {
        return drivers.get(name);
    }
}
