// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): statement factory.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Collection;
import java.util.List;

public interface IRdmStatements {

    IRdmSqlBuilder createSqlBuilder();

    IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, Collection<IRdmSelect.RdmSelectParameter> params);

    IRdmInsertStmt createInsert(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns);

    IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable table, String tableAlias, RdmUpdatePart where,
            List<RdmUpdateColumnsPair> updates, Collection<IRdmSelect.RdmSelectParameter> extraParams);

    IRdmExecute createExecute(IRdmSqlBuilder sql);

    /** WHERE part of an update. */
    class RdmUpdatePart {
        public RdmUpdatePart(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> params) {
        }
    }

    /** Column and its new value. */
    class RdmUpdateColumnsPair {
        public RdmUpdateColumnsPair(IRdmTableNaturalColumn column, IRdmSelect.RdmSelectParameter value) {
        }
    }
}
