// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): plain statement.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmExecute {

    void setValue(int index, Object value, RdmColumnType type);

    long execute();
}
