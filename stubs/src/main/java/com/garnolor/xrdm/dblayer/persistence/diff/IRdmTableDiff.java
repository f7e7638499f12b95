// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): table difference.
package com.garnolor.xrdm.dblayer.persistence.diff;

public interface IRdmTableDiff {

    boolean changed();

    IRdmColumnDiff[] getColumnDiffs();
}
