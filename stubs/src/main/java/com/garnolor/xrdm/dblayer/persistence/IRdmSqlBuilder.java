// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): SQL text builder.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;

public interface IRdmSqlBuilder {

    IRdmSqlBuilder append(String text);

    IRdmSqlBuilder append(IRdmTableNaturalColumn column);

    IRdmSqlBuilder append(RdmPhysicalTable table);

    IRdmSqlBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable table);
}
