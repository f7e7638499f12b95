// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): column types.
package com.garnolor.xrdm.dblayer.persistence;

public enum RdmColumnType {
    STRING,
    DATETIME,
    BOOLEAN,
    BLOB,
    INTEGER,
    LONGTEXT,
    LONG_INTEGER,
    BIG_INTEGER
}
