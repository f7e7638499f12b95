// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): column difference.
package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.register.ISqlColumn;

public interface IRdmColumnDiff {

    ISqlColumn getDbColumn();

    String getColumnName();

    String getDiffType();
}
