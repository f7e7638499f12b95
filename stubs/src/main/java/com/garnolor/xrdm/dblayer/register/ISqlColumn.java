// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): database column.
package com.garnolor.xrdm.dblayer.register;

public interface ISqlColumn {

    String getName();

    String getType();
}
