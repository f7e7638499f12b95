// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): plain statement.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmExecute {

    void setValue(int index, Object value, RdmColumnType type);

    long execute();
}
