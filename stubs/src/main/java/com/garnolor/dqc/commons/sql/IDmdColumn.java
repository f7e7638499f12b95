// Stand-in for the host platform's database metadata column: a column read from JDBC metadata.
package com.garnolor.dqc.commons.sql;

public interface IDmdColumn {

    String getColumnName();
}
