// Stand-in for the host platform's SQL persistence layer: registers tables (creating or altering them) and gives transactions over JDBC.
package com.garnolor.core.persistence.db;

import com.garnolor.core.persistence.IPersistedTable;
import com.garnolor.core.persistence.IPersistenceTransaction;
import com.garnolor.core.persistence.PersistenceColumnInfo;
import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.persistence.PersistenceLayerException;
import com.garnolor.core.persistence.PersistenceProcessingMode;
import com.garnolor.core.sql.common.ConfigException;
import com.garnolor.core.sql.common.IConfigEnvironment;
import com.garnolor.dqc.commons.sql.IDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Persistence layer over a data source. Table names are {@code prefix + name} (qualified by the
 * schema when one is given); names are used unquoted.
 * <p>
 * The dialect file is a {@code .properties} file giving the SQL type of each
 * {@link PersistenceColumnType} by its name, e.g. {@code CLOB=TEXT}; missing entries default to
 * {@code LONG_INTEGER=BIGINT}, {@code STRING=VARCHAR(255)}, {@code DATETIME=TIMESTAMP},
 * {@code CLOB=CLOB}.
 * <p>
 * Ids from {@link #nextId()} come from the table {@code prefix + "sequence"} (one row, column
 * {@code next_id}), created with the layer.
 */
public class SqlPersistenceLayer {

    private static final String SEQUENCE_TABLE = "sequence";
    private static final String SEQUENCE_COLUMN = "next_id";

    private final javax.sql.DataSource jdbc;
    private final String prefix;
    private final String schema;
    private final Properties dialect;
    private volatile boolean disposed;

    private SqlPersistenceLayer(javax.sql.DataSource jdbc, String prefix, String schema, Properties dialect) {
        this.jdbc = jdbc;
        this.prefix = prefix != null ? prefix : "";
        this.schema = schema;
        this.dialect = dialect;
    }

    /**
     * Creates the layer and its sequence table.
     *
     * @param ds data source
     * @param prefix prefix of table names, may be null
     * @param dialectFile dialect file (see class comment), resolved by {@code ce}; may be null
     * @param schema schema of the tables, null for the connection's default
     * @param ce resolves the dialect file name
     */
    public static SqlPersistenceLayer createPersistenceLayer(IDataSource ds, String prefix, String dialectFile, String schema,
            IConfigEnvironment ce) throws ConfigException, SQLException {
        Properties dialect = new Properties();
        if (dialectFile != null) {
            File f = ce != null ? ce.resolveFile(dialectFile) : new File(dialectFile);
            try (InputStream in = new FileInputStream(f)) {
                dialect.load(in);
            } catch (IOException e) {
                throw new ConfigException("cannot read dialect file " + f + ": " + e.getMessage(), e);
            }
        }
        javax.sql.DataSource jdbc = ds.getAdapter(javax.sql.DataSource.class);
        if (jdbc == null) {
            throw new SQLException("the data source gives no JDBC connections");
        }
        SqlPersistenceLayer layer = new SqlPersistenceLayer(jdbc, prefix, schema, dialect);
        layer.createSequence();
        return layer;
    }

    /** @return the next id of the layer's sequence (1, 2, ...) */
    public synchronized long nextId() {
        checkNotDisposed();
        String table = qualified(SEQUENCE_TABLE);
        try (Connection c = open()) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("UPDATE " + table + " SET " + SEQUENCE_COLUMN + " = " + SEQUENCE_COLUMN + " + 1");
                long id;
                try (ResultSet rs = st.executeQuery("SELECT " + SEQUENCE_COLUMN + " FROM " + table)) {
                    rs.next();
                    id = rs.getLong(1);
                }
                c.commit();
                return id;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot get the next id from " + table + ": " + e.getMessage(), e);
        }
    }

    /**
     * Registers a table; with {@link PersistenceProcessingMode#ALTER_ALL} it is created when
     * missing and missing columns are added.
     *
     * @param name table name without prefix
     * @param columns columns of the table
     * @param indexedColumns columns to index when the table is created, may be null
     * @param idColumn name of the id column (one of {@code columns})
     * @param mode processing mode
     * @param idPrimaryKey whether the id column is declared the primary key when the table is created
     */
    public IPersistedTable registerTable(String name, List<PersistenceColumnInfo> columns, String[] indexedColumns, String idColumn,
            PersistenceProcessingMode mode, boolean idPrimaryKey) throws PersistenceLayerException {
        checkNotDisposed();
        PersistedTable table;
        try {
            table = new PersistedTable(qualified(name), columns, idColumn);
        } catch (IllegalArgumentException e) {
            throw new PersistenceLayerException(e.getMessage(), e);
        }
        if (mode == PersistenceProcessingMode.ALTER_ALL) {
            try (Connection c = open()) {
                try {
                    alterAll(c, name, table, indexedColumns, idPrimaryKey);
                    c.commit();
                } catch (SQLException e) {
                    c.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                throw new PersistenceLayerException("cannot set up table " + table.getName() + ": " + e.getMessage(), e);
            }
        }
        return table;
    }

    /** Starts a transaction on a new connection. */
    public IPersistenceTransaction createTransaction() throws PersistenceLayerException {
        checkNotDisposed();
        try {
            return new SqlPersistenceTransaction(open());
        } catch (SQLException e) {
            throw new PersistenceLayerException("cannot open a connection: " + e.getMessage(), e);
        }
    }

    /** Ends the layer; later calls fail. Connections are per transaction, so none is held here. */
    public void dispose() {
        disposed = true;
    }

    private void alterAll(Connection c, String name, PersistedTable table, String[] indexedColumns, boolean idPrimaryKey)
            throws SQLException {
        Set<String> existing = existingColumns(c, prefix + name);
        try (Statement st = c.createStatement()) {
            if (existing == null) {
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (");
                boolean first = true;
                for (PersistenceColumnInfo col : table.getColumns()) {
                    sql.append(first ? "" : ", ").append(col.getName()).append(' ').append(sqlType(col.getType()));
                    if (col == table.getIdColumn()) {
                        sql.append(" NOT NULL");
                    }
                    first = false;
                }
                if (idPrimaryKey) {
                    sql.append(", PRIMARY KEY (").append(table.getIdColumn().getName()).append(')');
                }
                sql.append(')');
                st.executeUpdate(sql.toString());
                if (indexedColumns != null) {
                    for (String col : indexedColumns) {
                        String colName = table.column(col).getName();
                        st.executeUpdate("CREATE INDEX " + prefix + name + "_" + colName + "_ix ON " + table.getName()
                                + " (" + colName + ")");
                    }
                }
            } else {
                for (PersistenceColumnInfo col : table.getColumns()) {
                    if (!existing.contains(col.getName().toLowerCase())) {
                        st.executeUpdate("ALTER TABLE " + table.getName() + " ADD COLUMN " + col.getName() + " "
                                + sqlType(col.getType()));
                    }
                }
            }
        }
    }

    private void createSequence() throws SQLException {
        String table = qualified(SEQUENCE_TABLE);
        try (Connection c = open()) {
            try (Statement st = c.createStatement()) {
                if (existingColumns(c, prefix + SEQUENCE_TABLE) == null) {
                    st.executeUpdate("CREATE TABLE " + table + " (" + SEQUENCE_COLUMN + " "
                            + sqlType(PersistenceColumnType.LONG_INTEGER) + " NOT NULL)");
                }
                long rows;
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    rs.next();
                    rows = rs.getLong(1);
                }
                if (rows == 0) {
                    st.executeUpdate("INSERT INTO " + table + " (" + SEQUENCE_COLUMN + ") VALUES (0)");
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /** @return lower-cased column names of the table, or null when it does not exist */
    private Set<String> existingColumns(Connection c, String tableName) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        String[] names = {tableName, tableName.toUpperCase(), tableName.toLowerCase()};
        String[] schemas = schema == null ? new String[] {null} : new String[] {schema, schema.toUpperCase(), schema.toLowerCase()};
        for (String s : schemas) {
            for (String n : names) {
                Set<String> cols = new HashSet<String>();
                try (ResultSet rs = md.getColumns(null, s, n, null)) {
                    while (rs.next()) {
                        cols.add(rs.getString("COLUMN_NAME").toLowerCase());
                    }
                }
                if (!cols.isEmpty()) {
                    return cols;
                }
            }
        }
        return null;
    }

    private String sqlType(PersistenceColumnType type) {
        String def;
        switch (type) {
            case LONG_INTEGER:
                def = "BIGINT";
                break;
            case DATETIME:
                def = "TIMESTAMP";
                break;
            case CLOB:
                def = "CLOB";
                break;
            default:
                def = "VARCHAR(255)";
        }
        return dialect.getProperty(type.name(), def).trim();
    }

    private String qualified(String name) {
        return (schema != null ? schema + "." : "") + prefix + name;
    }

    private Connection open() throws SQLException {
        Connection c = jdbc.getConnection();
        c.setAutoCommit(false);
        return c;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("persistence layer was disposed");
        }
    }
}
