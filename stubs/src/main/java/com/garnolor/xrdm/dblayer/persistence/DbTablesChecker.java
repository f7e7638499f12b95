// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): table checker.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;

public class DbTablesChecker {

    public DbTablesChecker(RdmDataSource dataSource) {
    }

    public IRdmTableDiff checkTable(IRdmPersistenceLayer.IRdmPhysicalTable table) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }
}
