// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): result row.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public interface IRdmRow {

    Long getLong(IRdmTableNaturalColumn column);

    Object getValue(IRdmTableNaturalColumn column);

    Map<Object, Object> getValues();
}
