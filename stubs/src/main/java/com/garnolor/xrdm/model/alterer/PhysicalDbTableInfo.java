// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): table description.
package com.garnolor.xrdm.model.alterer;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;

/** The declared table (name, columns, primary key) that a table creator builds. */
public class PhysicalDbTableInfo<T> {

    private final IRdmPersistenceLayer.IRdmPhysicalTable table;

    public PhysicalDbTableInfo(IRdmPersistenceLayer.IRdmPhysicalTable table) {
        this.table = table;
    }

    public IRdmPersistenceLayer.IRdmPhysicalTable getTable() {
        return table;
    }
}
