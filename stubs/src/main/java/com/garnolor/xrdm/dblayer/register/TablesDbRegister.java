// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): register of database tables.
package com.garnolor.xrdm.dblayer.register;

public class TablesDbRegister {

    public TablesDbRegister(javax.sql.DataSource dataSource) {
    }
}
