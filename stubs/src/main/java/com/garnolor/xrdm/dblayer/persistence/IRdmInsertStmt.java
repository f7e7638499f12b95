// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): insert statement.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public interface IRdmInsertStmt {

    /** @throws com.garnolor.xstandalone.commons.sql.RdmSqlException when the insert fails */
    void insert(Map<IRdmTableNaturalColumn, Object> values);
}
