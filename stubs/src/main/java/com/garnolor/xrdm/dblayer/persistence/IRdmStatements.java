// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): statement factory.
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
        private final IRdmSqlBuilder sql;
        private final Collection<IRdmSelect.RdmSelectParameter> params;

        public RdmUpdatePart(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> params) {
            this.sql = sql;
            this.params = params;
        }

        public IRdmSqlBuilder getSql() {
            return sql;
        }

        public Collection<IRdmSelect.RdmSelectParameter> getParams() {
            return params;
        }
    }

    /** Column and its new value. */
    class RdmUpdateColumnsPair {
        private final IRdmTableNaturalColumn column;
        private final IRdmSelect.RdmSelectParameter value;

        public RdmUpdateColumnsPair(IRdmTableNaturalColumn column, IRdmSelect.RdmSelectParameter value) {
            this.column = column;
            this.value = value;
        }

        public IRdmTableNaturalColumn getColumn() {
            return column;
        }

        public IRdmSelect.RdmSelectParameter getValue() {
            return value;
        }
    }
}
