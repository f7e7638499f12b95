// Stand-in for the host platform's database support: the named data sources and drivers of an environment.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.IDataSource;

public interface IDatabaseSupport {

    String[] getRegisteredDataSourceNames();

    IDataSource[] getRegisteredDataSources();

    /** @return the data source, or null for an unknown name */
    IDataSource getDataSourceByName(String name);

    IDatabaseDriverRegistry getDriverRegistry();
}
