// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): select statement.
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
        private final RdmColumnType type;
        private final Object value;

        public RdmSelectParameter(RdmColumnType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public RdmColumnType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}
