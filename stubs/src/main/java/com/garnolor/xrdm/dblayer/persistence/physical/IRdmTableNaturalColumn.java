// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): table column.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;

public interface IRdmTableNaturalColumn {

    IRdmTableNaturalColumn[] EMPTY_ARRAY = new IRdmTableNaturalColumn[0];

    String getName();

    RdmColumnType getType();
}
