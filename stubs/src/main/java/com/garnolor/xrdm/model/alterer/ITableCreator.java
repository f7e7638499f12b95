// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): table creator.
package com.garnolor.xrdm.model.alterer;

public interface ITableCreator<T> {

    ITableHandle createTmpTable(PhysicalDbTableInfo<T> info);

    void dropTable(ITableHandle table);

    void renameTable(ITableHandle table, PhysicalDbTableInfo<T> target);

    /** Names a table. */
    interface ITableHandle {
        String getName();
    }
}
