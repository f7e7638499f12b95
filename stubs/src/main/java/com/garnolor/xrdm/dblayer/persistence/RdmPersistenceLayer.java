// Stand-in for the host platform's relational layer (a small working one over JDBC, for the workflow server's DB state storage): persistence layer.
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmColumnDiff;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.sql.DataSource;

/**
 * Statements over JDBC connections of a data source. Table and column names are quoted with the
 * database's identifier quote, so they keep their case; every value is bound as a parameter with
 * the JDBC strategy that the overrider gives for its column type. A transaction holds one
 * connection for its thread: statements made while it runs use it, and a transaction started
 * inside it joins it. Outside a transaction each statement runs on a connection of its own in
 * auto-commit mode. SQL errors are thrown as {@link RdmSqlException}.
 */
public class RdmPersistenceLayer implements IRdmPersistenceLayer {

    private static final String MISSING = "MISSING";
    private static final String NOT_DECLARED = "NOT_DECLARED";

    private final DataSource dataSource;
    private final ILogger logger;
    private final IRdmDataSource.IRdmAccessStrategyOverrider strategies;
    private final String quote;
    private final ThreadLocal<Connection> current = new ThreadLocal<Connection>();

    public RdmPersistenceLayer(DataSource dataSource, ILogger logger, IRdmDataSource.IRdmAccessStrategyOverrider strategies) {
        this.dataSource = dataSource;
        this.logger = logger;
        this.strategies = strategies;
        this.quote = withConnection(c -> {
            String q = c.getMetaData().getIdentifierQuoteString();
            return q == null || q.trim().isEmpty() ? "" : q.trim();
        });
    }

    private interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    private <T> T withConnection(SqlWork<T> work) {
        try {
            Connection c = current.get();
            if (c != null) {
                return work.run(c);
            }
            try (Connection own = dataSource.getConnection()) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new RdmSqlException(e.getMessage(), e);
        }
    }

    private long update(String sql, List<IRdmSelect.RdmSelectParameter> params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return (long) ps.executeUpdate();
            }
        });
    }

    private void bind(PreparedStatement ps, List<IRdmSelect.RdmSelectParameter> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            strategy(params.get(i).getType()).toSqlStatement(i + 1, params.get(i).getValue(), ps);
        }
    }

    private IJdbcIOStrategy strategy(RdmColumnType type) {
        return strategies.getStrategy(type);
    }

    private String quote(String name) {
        return quote + name + quote;
    }

    @Override
    public IRdmTransaction createTransaction() {
        return new Transaction();
    }

    @Override
    public IRdmSqlBuilder createSqlSelectBuilder() {
        return createSqlBuilder();
    }

    @Override
    public IRdmSqlBuilder createSqlBuilder() {
        return new SqlBuilder();
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, Collection<IRdmSelect.RdmSelectParameter> params) {
        return new Select(sql.toString(), columns, params);
    }

    @Override
    public IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
        StringBuilder sql = new StringBuilder("insert into ").append(quote(table.getName())).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote(columns[i].getName()));
        }
        sql.append(") values (").append(String.join(", ", Collections.nCopies(columns.length, "?"))).append(")");
        return values -> {
            List<IRdmSelect.RdmSelectParameter> params = new ArrayList<IRdmSelect.RdmSelectParameter>();
            for (IRdmTableNaturalColumn column : columns) {
                params.add(new IRdmSelect.RdmSelectParameter(column.getType(), values.get(column)));
            }
            update(sql.toString(), params);
        };
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPhysicalTable table, String tableAlias, RdmUpdatePart where,
            List<RdmUpdateColumnsPair> updates, Collection<IRdmSelect.RdmSelectParameter> extraParams) {
        StringBuilder sql = new StringBuilder("update ").append(quote(table.getName()));
        if (tableAlias != null) {
            sql.append(' ').append(tableAlias);
        }
        List<IRdmSelect.RdmSelectParameter> params = new ArrayList<IRdmSelect.RdmSelectParameter>();
        for (int i = 0; i < updates.size(); i++) {
            sql.append(i > 0 ? ", " : " set ").append(quote(updates.get(i).getColumn().getName())).append(" = ?");
            params.add(updates.get(i).getValue());
        }
        if (where != null) {
            sql.append(" where ").append(where.getSql());
            if (where.getParams() != null) {
                params.addAll(where.getParams());
            }
        }
        if (extraParams != null) {
            params.addAll(extraParams);
        }
        return () -> update(sql.toString(), params);
    }

    @Override
    public IRdmExecute createExecute(IRdmSqlBuilder sql) {
        Map<Integer, IRdmSelect.RdmSelectParameter> values = new TreeMap<Integer, IRdmSelect.RdmSelectParameter>();
        return new IRdmExecute() {
            @Override
            public void setValue(int index, Object value, RdmColumnType type) {
                values.put(index, new IRdmSelect.RdmSelectParameter(type, value));
            }

            @Override
            public long execute() {
                return update(sql.toString(), new ArrayList<IRdmSelect.RdmSelectParameter>(values.values()));
            }
        };
    }

    /** Creates the table when the database has none of that name; otherwise reports how its columns differ from the declared ones. */
    @Override
    public IRdmTableDiff ensureTable(IRdmPhysicalTable table, String schema) {
        TableDiff diff = compare(dataSource, table);
        if (diff.exists) {
            return diff;
        }
        createTable(table.getName(), table);
        logger.info("Created table " + table.getName());
        return new TableDiff(true, new ArrayList<IRdmColumnDiff>());
    }

    private void createTable(String name, IRdmPhysicalTable table) {
        StringBuilder sql = new StringBuilder("create table ").append(quote(name)).append(" (");
        List<IRdmTableNaturalColumn> pk = Arrays.asList(table.getPkColumns());
        for (IRdmTableNaturalColumn column : table.getColumns()) {
            sql.append(quote(column.getName())).append(' ').append(ddlType(column)).append(pk.contains(column) ? " not null, " : ", ");
        }
        sql.append("primary key (");
        for (int i = 0; i < pk.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(quote(pk.get(i).getName()));
        }
        update(sql.append("))").toString(), new ArrayList<IRdmSelect.RdmSelectParameter>());
    }

    private static String ddlType(IRdmTableNaturalColumn column) {
        switch (column.getType()) {
            case STRING:
                return column.getSize() != null ? "varchar(" + column.getSize() + ")" : "varchar";
            case DATETIME:
                return "timestamp";
            case BOOLEAN:
                return "boolean";
            case BLOB:
                return "blob";
            case INTEGER:
                return "integer";
            case LONGTEXT:
                return "clob";
            default:
                return "bigint";
        }
    }

    /** Compares the declared columns with those of the table of that name in the database, by exact name. */
    static TableDiff compare(DataSource dataSource, IRdmPhysicalTable table) {
        try (Connection c = dataSource.getConnection();
                ResultSet rs = c.getMetaData().getColumns(null, null, table.getName(), null)) {
            Map<String, ISqlColumn> inDb = new LinkedHashMap<String, ISqlColumn>();
            while (rs.next()) {
                if (table.getName().equals(rs.getString("TABLE_NAME"))) {
                    String name = rs.getString("COLUMN_NAME");
                    String type = rs.getString("TYPE_NAME");
                    inDb.put(name, new ISqlColumn() {
                        @Override
                        public String getName() {
                            return name;
                        }

                        @Override
                        public String getType() {
                            return type;
                        }
                    });
                }
            }
            boolean exists = !inDb.isEmpty();
            List<IRdmColumnDiff> diffs = new ArrayList<IRdmColumnDiff>();
            for (IRdmTableNaturalColumn column : table.getColumns()) {
                if (inDb.remove(column.getName()) == null) {
                    diffs.add(new ColumnDiff(column.getName(), null, MISSING));
                }
            }
            for (ISqlColumn extra : inDb.values()) {
                diffs.add(new ColumnDiff(extra.getName(), extra, NOT_DECLARED));
            }
            return new TableDiff(exists, diffs);
        } catch (SQLException e) {
            throw new RdmSqlException(e.getMessage(), e);
        }
    }

    @Override
    public ITableCreator<RdmColumnType> createTableCreator(String schema, String tablespace) {
        return new ITableCreator<RdmColumnType>() {
            @Override
            public ITableHandle createTmpTable(PhysicalDbTableInfo<RdmColumnType> info) {
                String name = info.getTable().getName() + "_tmp";
                dropTable(() -> name);
                createTable(name, info.getTable());
                return () -> name;
            }

            @Override
            public void dropTable(ITableHandle table) {
                update("drop table if exists " + quote(table.getName()), new ArrayList<IRdmSelect.RdmSelectParameter>());
            }

            @Override
            public void renameTable(ITableHandle table, PhysicalDbTableInfo<RdmColumnType> target) {
                update("alter table " + quote(table.getName()) + " rename to " + quote(target.getTable().getName()),
                        new ArrayList<IRdmSelect.RdmSelectParameter>());
            }
        };
    }

    /** One connection for the thread while the runner runs: committed when it returns, rolled back when it throws. */
    private final class Transaction implements IRdmTransaction {

        @Override
        public <T> T run(IRdmTransactionRunner<T> runner) {
            if (current.get() != null) {
                return runner.run(this);
            }
            try (Connection c = dataSource.getConnection()) {
                c.setAutoCommit(false);
                current.set(c);
                try {
                    T result = runner.run(this);
                    c.commit();
                    return result;
                } catch (RuntimeException | Error e) {
                    c.rollback();
                    throw e;
                } finally {
                    current.remove();
                }
            } catch (SQLException e) {
                throw new RdmSqlException(e.getMessage(), e);
            }
        }

        @Override
        public IRdmSqlBuilder createSqlBuilder() {
            return RdmPersistenceLayer.this.createSqlBuilder();
        }

        @Override
        public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, Collection<IRdmSelect.RdmSelectParameter> params) {
            return RdmPersistenceLayer.this.createSelect(sql, columns, params);
        }

        @Override
        public IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
            return RdmPersistenceLayer.this.createInsert(table, columns);
        }

        @Override
        public IRdmBatchUpdate createUpdate(IRdmPhysicalTable table, String tableAlias, RdmUpdatePart where,
                List<RdmUpdateColumnsPair> updates, Collection<IRdmSelect.RdmSelectParameter> extraParams) {
            return RdmPersistenceLayer.this.createUpdate(table, tableAlias, where, updates, extraParams);
        }

        @Override
        public IRdmExecute createExecute(IRdmSqlBuilder sql) {
            return RdmPersistenceLayer.this.createExecute(sql);
        }
    }

    private final class SqlBuilder implements IRdmSqlBuilder {
        private final StringBuilder sql = new StringBuilder();

        @Override
        public IRdmSqlBuilder append(String text) {
            sql.append(text);
            return this;
        }

        @Override
        public IRdmSqlBuilder append(IRdmTableNaturalColumn column) {
            return append(quote(column.getName()));
        }

        @Override
        public IRdmSqlBuilder append(RdmPhysicalTable table) {
            return append(table.getPhysicalTable());
        }

        @Override
        public IRdmSqlBuilder append(IRdmPhysicalTable table) {
            return append(quote(table.getName()));
        }

        @Override
        public String toString() {
            return sql.toString();
        }
    }

    /** The statement's SQL with the WHERE, ORDER BY and paging of its last created filter. */
    private final class Select implements IRdmSelect {
        private final String sql;
        private final IRdmTableNaturalColumn[] columns;
        private final Collection<RdmSelectParameter> params;
        private RdmFilterDefinition filter;

        private Select(String sql, IRdmTableNaturalColumn[] columns, Collection<RdmSelectParameter> params) {
            this.sql = sql;
            this.columns = columns;
            this.params = params;
        }

        private String fullSql(List<RdmSelectParameter> out) {
            if (params != null) {
                out.addAll(params);
            }
            return filter == null ? sql : sql + filter.render(out);
        }

        @Override
        public List<IRdmRow> select() {
            List<IRdmRow> rows = new ArrayList<IRdmRow>();
            selectBig(rows::add);
            return rows;
        }

        @Override
        public void selectBig(Predicate<IRdmRow> visitor) {
            withConnection(c -> {
                List<RdmSelectParameter> out = new ArrayList<RdmSelectParameter>();
                try (PreparedStatement ps = c.prepareStatement(fullSql(out))) {
                    bind(ps, out);
                    try (ResultSet rs = ps.executeQuery()) {
                        int[] indexes = indexes(rs.getMetaData());
                        while (rs.next()) {
                            Map<Object, Object> values = new LinkedHashMap<Object, Object>();
                            for (int i = 0; i < columns.length; i++) {
                                if (indexes[i] > 0) {
                                    values.put(columns[i], strategy(columns[i].getType()).fromResultSet(indexes[i], rs));
                                }
                            }
                            if (!visitor.test(new Row(values))) {
                                break;
                            }
                        }
                    }
                }
                return null;
            });
        }

        /** Result set index of each column, by label; 0 when the result has no such column. */
        private int[] indexes(ResultSetMetaData md) throws SQLException {
            int[] indexes = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                for (int j = 1; j <= md.getColumnCount(); j++) {
                    if (columns[i].getName().equalsIgnoreCase(md.getColumnLabel(j))) {
                        indexes[i] = j;
                    }
                }
            }
            return indexes;
        }

        @Override
        public long count() {
            return withConnection(c -> {
                List<RdmSelectParameter> out = new ArrayList<RdmSelectParameter>();
                try (PreparedStatement ps = c.prepareStatement("select count(*) from (" + fullSql(out) + ") counted")) {
                    bind(ps, out);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        return rs.getLong(1);
                    }
                }
            });
        }

        @Override
        public RdmFilterDefinition createFilter() {
            return createFilter(0, -1);
        }

        @Override
        public RdmFilterDefinition createFilter(long offset, long count) {
            filter = new RdmFilterDefinition(quote, offset, count);
            return filter;
        }
    }

    private static final class Row implements IRdmRow {
        private final Map<Object, Object> values;

        private Row(Map<Object, Object> values) {
            this.values = values;
        }

        @Override
        public Long getLong(IRdmTableNaturalColumn column) {
            Object value = values.get(column);
            return value == null ? null : ((Number) value).longValue();
        }

        @Override
        public Object getValue(IRdmTableNaturalColumn column) {
            return values.get(column);
        }

        @Override
        public Map<Object, Object> getValues() {
            return values;
        }
    }

    static final class TableDiff implements IRdmTableDiff {
        private final boolean exists;
        private final List<IRdmColumnDiff> diffs;

        private TableDiff(boolean exists, List<IRdmColumnDiff> diffs) {
            this.exists = exists;
            this.diffs = diffs;
        }

        @Override
        public boolean changed() {
            return !diffs.isEmpty();
        }

        @Override
        public IRdmColumnDiff[] getColumnDiffs() {
            return diffs.toArray(new IRdmColumnDiff[0]);
        }
    }

    private static final class ColumnDiff implements IRdmColumnDiff {
        private final String name;
        private final ISqlColumn dbColumn;
        private final String type;

        private ColumnDiff(String name, ISqlColumn dbColumn, String type) {
            this.name = name;
            this.dbColumn = dbColumn;
            this.type = type;
        }

        @Override
        public ISqlColumn getDbColumn() {
            return dbColumn;
        }

        @Override
        public String getColumnName() {
            return name;
        }

        @Override
        public String getDiffType() {
            return type;
        }
    }
}
