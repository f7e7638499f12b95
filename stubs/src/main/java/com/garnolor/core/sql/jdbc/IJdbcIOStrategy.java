// Stand-in for the host platform's JDBC I/O strategy: typed reading and writing of one SQL type.
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IJdbcIOStrategy {

    /** @return the java.sql.Types constant this strategy handles */
    int getSqlType();

    /** Reads a column (1-based) of the current row; SQL NULL gives null. */
    Object fromResultSet(int index, ResultSet rs) throws SQLException;

    /** Reads an output parameter (1-based); SQL NULL gives null. */
    Object fromSqlStatement(int index, CallableStatement cs) throws SQLException;

    /** Sets a parameter (1-based); null sets SQL NULL of this strategy's type. */
    void toSqlStatement(int index, Object value, PreparedStatement ps) throws SQLException;
}
