// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): data source.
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
        throw new UnsupportedOperationException("not available in the stand-in");
    }
}
