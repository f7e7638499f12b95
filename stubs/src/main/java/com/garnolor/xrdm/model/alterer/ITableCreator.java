// Stand-in for the host platform's relational layer (compile-only, no behaviour: reached only by the refused workflow server component): table creator.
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
