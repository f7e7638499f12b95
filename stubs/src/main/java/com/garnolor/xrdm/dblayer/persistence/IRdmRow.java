// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): result row.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public interface IRdmRow {

    Long getLong(IRdmTableNaturalColumn column);

    Object getValue(IRdmTableNaturalColumn column);

    Map<Object, Object> getValues();
}
