// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): data source.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;

public interface IRdmDataSource {

    /** Chooses the JDBC strategy for a column type. */
    interface IRdmAccessStrategyOverrider {
        IJdbcIOStrategy getStrategy(RdmColumnType type);
    }
}
