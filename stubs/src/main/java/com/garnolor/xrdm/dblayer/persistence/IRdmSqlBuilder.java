// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): SQL text builder.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;

public interface IRdmSqlBuilder {

    IRdmSqlBuilder append(String text);

    IRdmSqlBuilder append(IRdmTableNaturalColumn column);

    IRdmSqlBuilder append(RdmPhysicalTable table);

    IRdmSqlBuilder append(IRdmPersistenceLayer.IRdmPhysicalTable table);
}
