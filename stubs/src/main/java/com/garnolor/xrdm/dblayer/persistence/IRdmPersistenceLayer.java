// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): persistence layer.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;

public interface IRdmPersistenceLayer extends IRdmStatements {

    IRdmTransaction createTransaction();

    IRdmSqlBuilder createSqlSelectBuilder();

    IRdmTableDiff ensureTable(IRdmPhysicalTable table, String schema);

    ITableCreator<RdmColumnType> createTableCreator(String schema, String tablespace);

    /** Table known to the layer. */
    interface IRdmPhysicalTable {
        String getName();

        IRdmTableNaturalColumn[] getColumns();

        IRdmTableNaturalColumn getColumn(String name);

        IRdmTableNaturalColumn registerColumn(String name, RdmColumnType type, Integer size);

        void setColumnPk(boolean pk, IRdmTableNaturalColumn column);

        IRdmTableNaturalColumn[] getPkColumns();
    }
}
