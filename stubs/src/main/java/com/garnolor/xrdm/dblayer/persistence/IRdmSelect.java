// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): select statement.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.List;
import java.util.function.Predicate;

public interface IRdmSelect {

    List<IRdmRow> select();

    /** Streams rows to the visitor while it returns true. */
    void selectBig(Predicate<IRdmRow> visitor);

    long count();

    RdmFilterDefinition createFilter();

    RdmFilterDefinition createFilter(long offset, long count);

    /** Typed statement parameter. */
    class RdmSelectParameter {
        public RdmSelectParameter(RdmColumnType type, Object value) {
        }
    }
}
