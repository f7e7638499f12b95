// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): register of database tables.
package com.garnolor.xrdm.dblayer.register;

public class TablesDbRegister {

    public TablesDbRegister(javax.sql.DataSource dataSource) {
    }
}
