// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): update statement.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmBatchUpdate {

    long execute();
}
