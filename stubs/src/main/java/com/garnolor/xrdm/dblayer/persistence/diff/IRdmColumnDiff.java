// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): column difference.
package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.register.ISqlColumn;

public interface IRdmColumnDiff {

    ISqlColumn getDbColumn();

    String getColumnName();

    String getDiffType();
}
