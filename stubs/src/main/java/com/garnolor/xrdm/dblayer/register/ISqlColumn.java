// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): database column.
package com.garnolor.xrdm.dblayer.register;

public interface ISqlColumn {

    String getName();

    String getType();
}
