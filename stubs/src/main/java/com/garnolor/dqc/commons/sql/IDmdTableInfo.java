// Stand-in for the host platform's database metadata table: a table and its columns read from JDBC metadata.
package com.garnolor.dqc.commons.sql;

public interface IDmdTableInfo {

    IDmdColumn[] getColumns();
}
