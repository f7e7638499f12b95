// Stand-in for the host platform's base database support: keeps the driver registry.
package com.garnolor.dqc.commons.sql.util;

/** Base of database supports; subclasses hold the data sources. */
public abstract class BaseDatabaseSupport implements IDatabaseSupport {

    private final IDatabaseDriverRegistry driverRegistry;

    /** @param driverRegistry registry of configured drivers; null means an empty one */
    protected BaseDatabaseSupport(IDatabaseDriverRegistry driverRegistry) {
        this.driverRegistry = driverRegistry != null ? driverRegistry : new DatabaseDriverRegistry(null);
    }

    @Override
    public IDatabaseDriverRegistry getDriverRegistry() {
        return driverRegistry;
    }
}
