// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): table column.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

public interface IRdmTableNaturalColumn {

    IRdmTableNaturalColumn[] EMPTY_ARRAY = new IRdmTableNaturalColumn[0];

    String getName();

    RdmColumnType getType();

    /** Declared size (characters of a string column), or null. */
    Integer getSize();
}
