// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): table difference.
package com.garnolor.xrdm.dblayer.persistence.diff;

public interface IRdmTableDiff {

    boolean changed();

    IRdmColumnDiff[] getColumnDiffs();
}
