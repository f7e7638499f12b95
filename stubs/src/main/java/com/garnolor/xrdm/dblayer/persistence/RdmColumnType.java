// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): column types.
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
