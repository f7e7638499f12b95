// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): table checker.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;

/** Compares declared tables with the database's, as {@link RdmPersistenceLayer#ensureTable} does, without creating any. */
public class DbTablesChecker {

    private final RdmDataSource dataSource;

    public DbTablesChecker(RdmDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public IRdmTableDiff checkTable(IRdmPersistenceLayer.IRdmPhysicalTable table) {
        return RdmPersistenceLayer.compare(dataSource.getDataSource(), table);
    }
}
