// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): base of tables defined in code.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

public abstract class RdmPhysicalTable {

    protected RdmPhysicalTable(IRdmPersistenceLayer layer, String name) {
    }

    public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
        throw new UnsupportedOperationException("not available in the stand-in");
    }

    public PhysicalDbTableInfo<RdmColumnType> getPhysicalDbTableInfo(IRdmPersistenceLayer layer) {
        throw new UnsupportedOperationException("not available in the stand-in");
    }
}
