// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): update statement.
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmBatchUpdate {

    long execute();
}
