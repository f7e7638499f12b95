// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): base of tables defined in code.
package com.garnolor.xrdm.dblayer.persistence.physical;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A table by name; subclasses register its columns (in order) and primary key on {@link #getPhysicalTable()}. */
public abstract class RdmPhysicalTable {

    private final Table table;

    protected RdmPhysicalTable(IRdmPersistenceLayer layer, String name) {
        this.table = new Table(name);
    }

    public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
        return table;
    }

    public PhysicalDbTableInfo<RdmColumnType> getPhysicalDbTableInfo(IRdmPersistenceLayer layer) {
        return new PhysicalDbTableInfo<RdmColumnType>(table);
    }

    private static final class Table implements IRdmPersistenceLayer.IRdmPhysicalTable {
        private final String name;
        private final Map<String, IRdmTableNaturalColumn> columns = new LinkedHashMap<String, IRdmTableNaturalColumn>();
        private final List<IRdmTableNaturalColumn> pk = new ArrayList<IRdmTableNaturalColumn>();

        private Table(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IRdmTableNaturalColumn[] getColumns() {
            return columns.values().toArray(IRdmTableNaturalColumn.EMPTY_ARRAY);
        }

        @Override
        public IRdmTableNaturalColumn getColumn(String columnName) {
            return columns.get(columnName);
        }

        @Override
        public IRdmTableNaturalColumn registerColumn(String columnName, RdmColumnType type, Integer size) {
            IRdmTableNaturalColumn column = new Column(columnName, type, size);
            columns.put(columnName, column);
            return column;
        }

        @Override
        public void setColumnPk(boolean isPk, IRdmTableNaturalColumn column) {
            if (isPk) {
                pk.add(column);
            }
        }

        @Override
        public IRdmTableNaturalColumn[] getPkColumns() {
            return pk.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY);
        }
    }

    private static final class Column implements IRdmTableNaturalColumn {
        private final String name;
        private final RdmColumnType type;
        private final Integer size;

        private Column(String name, RdmColumnType type, Integer size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public RdmColumnType getType() {
            return type;
        }

        @Override
        public Integer getSize() {
            return size;
        }

        @Override
        public String toString() {
            return name + "(" + type + (size != null ? " " + size : "") + ")";
        }
    }
}
