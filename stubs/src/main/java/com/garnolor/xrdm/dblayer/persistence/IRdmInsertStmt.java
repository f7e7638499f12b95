// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): insert statement.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public interface IRdmInsertStmt {

    /** @throws com.garnolor.xstandalone.commons.sql.RdmSqlException when the insert fails */
    void insert(Map<IRdmTableNaturalColumn, Object> values);
}
