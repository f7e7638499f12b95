// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): data source.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;

public interface IRdmDataSource {

    /** Chooses the JDBC strategy for a column type. */
    interface IRdmAccessStrategyOverrider {
        IJdbcIOStrategy getStrategy(RdmColumnType type);
    }
}
