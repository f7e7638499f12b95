package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.runtime.state.storage.db.EwfDbSequenceTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.util.Collections;
import java.util.List;

/**
 * Sequence backed by a database table; each stored id reserves a block of {@code CHUNK} values.
 */
public class DbSequence {

    private static final long CHUNK = 100;
    private final IRdmStatements tran;
    private final EwfDbSequenceTable table;
    private final IRdmTableNaturalColumn idColumn;
    private final IRdmTableNaturalColumn[] cols;
    private final IRdmSqlBuilder maxSelectStr;

    private long id;
    /**
     * Starting at CHUNK - 1 makes the first next() call reserve a block from the table.
     */
    private long subInc = CHUNK - 1;

    public DbSequence(IRdmPersistenceLayer layer, EwfDbSequenceTable table) {
        this.tran = layer;
        this.table = table;

        this.idColumn = table.getIdColumn();
        this.cols = new IRdmTableNaturalColumn[]{idColumn};

        final IRdmSqlBuilder sb = layer.createSqlSelectBuilder();
        // Finds the highest reserved block; an empty table yields a null max and the first block
        // is 1.
        sb.append("select max(").append(idColumn).append(") as ").append(idColumn).append(" from ");
        sb.append(table);
        this.maxSelectStr = sb;
    }

    private void updateInternal() {
        final IRdmSelect maxSelect = tran.createSelect(maxSelectStr, cols, null);
        final List<IRdmRow> select = maxSelect.select();
        assert select != null && select.size() == 1;

        final Long max = select.get(0).getLong(idColumn);
        if (max == null) {
            id = 1;
        } else {
            id = max + 1;
        }
        writeNext();
    }

    /**
     * A failed insert is taken as the id already being in use, so it tries the next one; if the
     * table shows the id is not in use, the failure is thrown instead.
     */
    private void writeNext() {
        // retry with the next id until an unused one is inserted
        while (true) {
            try {
                final IRdmInsertStmt insert = tran.createInsert(table.getPhysicalTable(), cols);
                insert.insert(Collections.singletonMap(idColumn, id));
                break;
            } catch (RdmSqlException e) {
                final List<IRdmRow> rows = tran.createSelect(maxSelectStr, cols, null).select();
                final Long max = rows.get(0).getLong(idColumn);
                if (max == null || max < id) {
                    throw new IllegalStateException("Cannot reserve sequence block " + id, e);
                }
                id++;
            }
        }
    }

    /**
     * Each block id covers CHUNK consecutive values; for example, block 7 gives 700 to 799. The
     * table is only touched once per 100 values.
     */
    public synchronized long next() {
        subInc++;
        if (subInc >= CHUNK) {
            updateInternal();
            subInc = 0;
        }
        return id * CHUNK + subInc;
    }

    /**
     * Reserves the block that contains maxValue; the next value follows maxValue, for example 250
     * gives block 2 and the next value 251.
     */
    public void init(long maxValue) {
        id = maxValue/CHUNK;
        writeNext();
        subInc = maxValue % CHUNK;
    }
}
