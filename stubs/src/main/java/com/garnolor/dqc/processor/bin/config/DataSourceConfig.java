// Stand-in for the host platform's data source configuration bean of the runtime configuration.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;

public class DataSourceConfig extends DataSourceConfiguration {

    /** Converts this bean to the data source configuration of the SQL layer. */
    public DataSourceConfiguration toDataSourceConfiguration() {
        return this;
    }
}
