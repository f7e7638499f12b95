// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): data source.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;

import java.util.Optional;

public class RdmDataSource implements IRdmDataSource {

    private final javax.sql.DataSource dataSource;

    public RdmDataSource(javax.sql.DataSource dataSource, TablesDbRegister register) {
        this.dataSource = dataSource;
    }

    public javax.sql.DataSource getDataSource() {
        return dataSource;
    }

    public IRdmPersistenceLayer createPersistenceLayer(ILogger logger, Optional<IRdmAccessStrategyOverrider> strategyOverrider) {
        return new RdmPersistenceLayer(dataSource, logger, strategyOverrider.orElseThrow(
                () -> new IllegalStateException("no JDBC access strategy for the column types")));
    }
}
