/*
 * Stores workflow execution state in a relational database reached through a named data source.
 * `initialize` must run first. It resolves the data source and builds a persistence layer with a
 * fixed column-type mapping. It then creates the table wrappers under one prefix, runs the table
 * upgrade and sets up an id generator backed by a sequence table; every other method relies on
 * those fields. Instances are created, enumerated, looked up and corrected through the instances
 * and tasks tables, each write inside a transaction from the layer or a table accessor. The
 * `DbStateStorage` and `DbDeferredStateStorage` objects it returns are given this provider, whose
 * getters expose the table wrappers.
 */
package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfTableAccessor;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.runtime.state.storage.db.DbDeferredStateStorage;
import com.garnolor.adt.runtime.state.storage.db.DbStateStorage;
import com.garnolor.adt.runtime.state.storage.db.EwfDbCompTasksTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbDeferredTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbInstancesTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbLinkEvalTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbLocVarTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbSequenceTable;
import com.garnolor.adt.runtime.state.storage.db.EwfDbTableUpgrade;
import com.garnolor.adt.runtime.state.storage.db.EwfDbTasksTable;
import com.garnolor.adt.runtime.state.storage.db.EwfRdmFilterPartsResolver;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.core.sql.jdbc.JdbcBlobStrategy;
import com.garnolor.core.sql.jdbc.JdbcBooleanStrategy;
import com.garnolor.core.sql.jdbc.JdbcClobStrategy;
import com.garnolor.core.sql.jdbc.JdbcDatetimeStrategy;
import com.garnolor.core.sql.jdbc.JdbcIntegerStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongIntegerStrategy;
import com.garnolor.core.sql.jdbc.JdbcLongStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.sql.DataSource;

/**
 * {@link IStateStorageProvider EWF state storage provider} that
 * persist data to a customizable relation db
 *
 */
public class DbStateStorageProvider implements IStateStorageProvider {
    /**
     * Table prefix used when the `prefix` property is left null.
     */
    private static final String DEF_LAYER_PREFIX = "wisp_";
    /**
     * Prepended to each configuration error message thrown by `initialize`.
     */
    private static final String ERR_PREFIX = "DbStateStorageProvider problem: ";

    /**
     * Table wrappers stay null until `initialize` completes, so any earlier call that reaches them
     * fails with a NullPointerException.
     */
    private EwfDbInstancesTable instancesTable;
    private EwfDbTasksTable taskTable;
    private EwfDbLocVarTable locVarTable;
    private EwfDbCompTasksTable compTasksTable;
    private EwfDbLinkEvalTable linkEvalTable;
    private EwfDbDeferredTable deferredTable;

    /**
     * Assigned in `initialize`; every call yields the next sequence value as a decimal string.
     */
    private IIdGenerator idGenerator;

    /**
     * Name of the configured data source, looked up through `IDatabaseSupport` in `initialize`.
     */
    private String dataSource;
    private String prefix;
    /**
     * Built in `initialize` and used directly by `runInTransaction` and `correctInitialStates` to
     * open transactions.
     */
    private IRdmPersistenceLayer layer;

    @Deprecated
    private String dialectFile;

    @Invisible
    public String getDialectFile() {
        return dialectFile;
    }

    public void setDialectFile(String dialectFile) {
        this.dialectFile = dialectFile;
    }

    @Override
    public void initialize(WorkflowServerComponentInstance component) {
        // A blank name counts as missing, so "  " fails with the same message as null.
        String sourceName = StringUtil.trimToNull(dataSource);
        if (sourceName == null) {
            throw new IllegalStateException(ERR_PREFIX + "'dataSource' property missing");
        }
        IDatabaseSupport support = component.getEnvironment().getService(IDatabaseSupport.class);
        IDataSource source = support.getDataSourceByName(sourceName);
        if (source == null) {
            throw new IllegalStateException(ERR_PREFIX + "dataSource '" + sourceName + "' was not found");
        }
        // Only null falls back to the default prefix; any other value, including an empty one, is
        // used exactly as given.
        String tablePrefix = prefix != null ? prefix : DEF_LAYER_PREFIX;
        try {
            // The platform data source is unwrapped to a plain JDBC `DataSource` for the RDM
            // layer.
            final DataSource ds = source.getAdapter(DataSource.class);

            RdmDataSource rdmDataSource = new RdmDataSource(ds, new TablesDbRegister(ds));
            // Maps each RDM column type to one JDBC access strategy; any type without a case
            // throws, so a new column type needs a case here before a table can use it.
            IRdmDataSource.IRdmAccessStrategyOverrider customMappingStrategy = type -> {
                switch (type) {
                    // each column type is mapped to a fixed JDBC access strategy
                    case BIG_INTEGER:
                        return JdbcLongStrategy.INSTANCE;
                    case BOOLEAN:
                        return JdbcBooleanStrategy.INSTANCE;
                    case DATETIME:
                        return JdbcDatetimeStrategy.INSTANCE;
                    case BLOB:
                        return JdbcBlobStrategy.INSTANCE;
                    case INTEGER:
                        return JdbcIntegerStrategy.INSTANCE;
                    case LONG_INTEGER:
                        return JdbcLongIntegerStrategy.INSTANCE;
                    case LONGTEXT:
                        return JdbcClobStrategy.INSTANCE;
                    case STRING:
                        return JdbcStringStrategy.INSTANCE;
                    default:
                       throw new IllegalStateException("Invalid data type: " + type);
                }
            };           
            
            // The overrider is always supplied, so every table created on this layer uses the
            // mapping above.
            layer = rdmDataSource.createPersistenceLayer(component.getLogger(), Optional.of(customMappingStrategy));
            EwfDbSequenceTable sequenceTable = new EwfDbSequenceTable(tablePrefix, layer);
            instancesTable = new EwfDbInstancesTable(tablePrefix, layer);
            taskTable = new EwfDbTasksTable(tablePrefix, layer);
            locVarTable = new EwfDbLocVarTable(tablePrefix, layer);
            compTasksTable = new EwfDbCompTasksTable(tablePrefix, layer);
            linkEvalTable = new EwfDbLinkEvalTable(tablePrefix, layer);
            deferredTable = new EwfDbDeferredTable(tablePrefix, layer);
            // The upgrade receives the prefix and all seven table wrappers, and it runs before
            // `DbSequence` is built, so the first id is read only after this call returns.
            EwfDbTableUpgrade.upgrade(rdmDataSource, layer, component.getLogger().createSubLogger("Upgrade EWF"), tablePrefix, sequenceTable, instancesTable, taskTable, locVarTable, compTasksTable, linkEvalTable, deferredTable);

            DbSequence sequence = new DbSequence(layer, sequenceTable);
            // Each `getNextId` call takes the next value from the sequence and turns it into a
            // string; a value of 42 becomes "42".
            idGenerator = () -> String.valueOf(sequence.next());
        } catch (WrappingRuntimeException | SQLException e) {
            // `SQLException` is wrapped as well, so `initialize` only ever throws unchecked
            // exceptions.
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Runs the runner in a new transaction opened on the layer; a null runner does nothing, and
     * the runner's Boolean result is not returned to the caller.
     */
    public void runInTransaction(IRdmTransaction.IRdmTransactionRunner<Boolean> runner) {
        Optional.ofNullable(runner).ifPresent(r -> {
            Boolean result = layer.createTransaction().run(runner);
        });
    }

    /**
     * Builds a storage from an instances row using its workflow name, primary key and
     * last-modified value; a missing last-modified value becomes 0.
     */
    private IStateStorage stateStorageFromRow(EwfTableRow row) {
        return new DbStateStorage(
                EwfDbInstancesTable.readWorkflowName(row),
                EwfDbInstancesTable.readPk(row),
                this, Optional.ofNullable(EwfDbInstancesTable.getLastModified(row)).orElse(0L));
    }

    @Override
    public void visitStorages(Consumer<IStateStorage> consumer, WorkflowFilterDefinition filter) {
        // Turns the filter into the ordering, paging and extra query customization applied to the
        // instances table.
        EwfRdmFilterPartsResolver resolver = new EwfRdmFilterPartsResolver(filter, instancesTable);
        EwfTableAccessor acc = instancesTable.getAccessor();
        acc.runInTransaction(t -> {
            // Each visited row is converted and passed to the consumer immediately, so the
            // consumer runs inside the open transaction; the null argument is passed in the
            // position where the other visit calls also pass null.
            instancesTable.getAccessor().visit((entry) -> consumer.accept(stateStorageFromRow(entry)),
                    null,
                    resolver.resolveOrdering(),
                    resolver.resolvePaging(),
                    resolver.resolveAdditionalCustomizer(),
                    t
            );
            return false;
        });
    }

    // update part
    private IRdmStatements.RdmUpdatePart createWhereClause(IRdmTableNaturalColumn column, Object whereValue, IRdmTransaction t) {
        // Builds the condition "column = ?" with a single parameter typed like the column.
        Collection<IRdmSelect.RdmSelectParameter> params = new ArrayList<>();
        params.add(new IRdmSelect.RdmSelectParameter(column.getType(), whereValue));
        IRdmSqlBuilder builder = t.createSqlBuilder();
        builder.append(column).append(" = ?");
        return new IRdmStatements.RdmUpdatePart(builder, params);
    }

    // columns part
    private List<IRdmStatements.RdmUpdateColumnsPair> createUpdates(IRdmTableNaturalColumn column, Object newValue) {
        // A single pair that sets the given column to `newValue`, typed like that column.
        List<IRdmStatements.RdmUpdateColumnsPair> updates = new ArrayList<>();
        updates.add(new IRdmStatements.RdmUpdateColumnsPair(column, new IRdmSelect.RdmSelectParameter(column.getType(), newValue)));
        return updates;
    }

    /**
     * Updates every row of the table whose column equals `currentValue` to `newValue`, in one
     * statement run in transaction t.
     */
    private void replaceValuesInTable(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn column, Object currentValue,
                                      Object newValue, IRdmTransaction t) {
        IRdmStatements.RdmUpdatePart whereClause = createWhereClause(column, currentValue, t);
        List<IRdmStatements.RdmUpdateColumnsPair> updates = createUpdates(column, newValue);
        IRdmBatchUpdate updateCmd = t.createUpdate(table, null, whereClause, updates, null);
        updateCmd.execute();
    }

    @Override
    public void correctInitialStates() {
        // The three updates share one transaction. Instances left RUNNING or STOPPING become
        // FINISHED_FAILURE, and tasks left RUNNING become UNKNOWN, matched by the enum names
        // stored as strings.
        layer.createTransaction().run(t -> {
            replaceValuesInTable(instancesTable.getPhysicalTable(), instancesTable.getInstanceStateColumn(),
                    EwfExecutionStatus.RUNNING.name(), EwfExecutionStatus.FINISHED_FAILURE.name(), t);
            replaceValuesInTable(instancesTable.getPhysicalTable(), instancesTable.getInstanceStateColumn(),
                    EwfExecutionStatus.STOPPING.name(), EwfExecutionStatus.FINISHED_FAILURE.name(), t);
            replaceValuesInTable(taskTable.getPhysicalTable(), taskTable.getTaskStateColumn(),
                    EwfTaskStatus.RUNNING.name(), EwfTaskStatus.UNKNOWN.name(), t);

            return true;
        });
    }

    @Override
    public long countInstances(List<EwfCondition> whereConditions) {
        return instancesTable.countInstances(whereConditions);
    }

    @Override
    public IStateStorage createStorageFor(String workflowId, String externalId) {
        // A blank external id counts as absent. For example, " abc " becomes "abc", while " " or
        // null takes a generated id such as "17".
        externalId = StringUtil.trimToNull(externalId);
        final String executionId = externalId == null ? String.valueOf(idGenerator.getNextId()) : externalId;
        instancesTable.getAccessor().runInTransaction(t -> {
            // insert only workflowId and executionId
            Map<String, Object> initialMap = new HashMap<>();
            // The insert sets only these two columns, and the id column is the one `findStorage`
            // later looks up by primary key.
            initialMap.put(instancesTable.getWorkflowIdColumn().getName(), workflowId);
            initialMap.put(instancesTable.getInstaceIdColumn().getName(), executionId);
            instancesTable.getAccessor().create(initialMap, t);
            return true;
        });

        // A new storage gets -1 as its last-modified value, unlike the 0 used for rows read back
        // without a time.
        return new DbStateStorage(workflowId, executionId, this, -1L);
    }

    @Override
    public void markConfigChanged(String workflowId) {
        // Sets the config-changed flag on every instance of the workflow whose flag is not already
        // true; in SQL, "is not true" also matches NULL, so rows where the flag was never set are
        // updated as well.
        instancesTable.getAccessor().runInTransaction(t -> {
            IRdmTableNaturalColumn configChangedColumn = instancesTable.getConfigChangedColumn();
            List<IRdmStatements.RdmUpdateColumnsPair> updateColumns = Collections.singletonList(
                    new IRdmStatements.RdmUpdateColumnsPair(configChangedColumn, new IRdmSelect.RdmSelectParameter(configChangedColumn.getType(),
                            true)));
            IRdmTableNaturalColumn workflowIdColumn = instancesTable.getWorkflowIdColumn();
            Collection<IRdmSelect.RdmSelectParameter> params = new ArrayList<>();
            params.add(new IRdmSelect.RdmSelectParameter(workflowIdColumn.getType(), workflowId));
            IRdmSqlBuilder builder = t.createSqlBuilder()
                    .append(workflowIdColumn).append(" = ? and ")
                    .append(configChangedColumn).append(" is not true");
            IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(builder, params);
            IRdmBatchUpdate batchUpdate = t.createUpdate(instancesTable.getPhysicalTable(), null, whereClause,
                    updateColumns, null);
            batchUpdate.execute();
            return true;
        });
    }

    @Override
    public int maxHistoryLimit() {
        // Reports no limit on how much history this storage keeps.
        return Integer.MAX_VALUE;
    }

    @Override
    public void dispose() {
        // nothing to do here
    }

    /**
     * This getter and the five below return the wrappers built in `initialize`, and return null
     * before it has run.
     */
    public EwfDbInstancesTable instanceTable() {
        return instancesTable;
    }

    public EwfDbTasksTable tasksTable() {
        return taskTable;
    }

    public EwfDbLocVarTable locVarTable() {
        return locVarTable;
    }

    public EwfDbCompTasksTable compTasksTable() {
        return compTasksTable;
    }

    public EwfDbLinkEvalTable linkEvaluationTable() {
        return linkEvalTable;
    }

    public EwfDbDeferredTable deferredTable() {
        return deferredTable;
    }

    /**
     * Marked required and as a data source name for the configuration that sets this property.
     */
    @Required
    @com.garnolor.dqc.commons.annotations.DataSource
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public IDeferredWorkflowStorage createDeferredStorage(String workflowId) {
        // Each deferred storage gets a fresh id from the same sequence used for instance ids.
        return new DbDeferredStateStorage(idGenerator.getNextId(), this);
    }

    @Override
    public List<IDeferredWorkflowStorage> loadDeferredStorages() {
        // The list is filled inside the transaction by the visitor and returned after it ends,
        // with one storage per deferred row.
        List<IDeferredWorkflowStorage> storages = new ArrayList<>();

        EwfTableAccessor acc = deferredTable.getAccessor();
        acc.runInTransaction(t -> {
            deferredTable.getAccessor().visit(entry -> storages.add(new DbDeferredStateStorage(entry, this)), null, null, null, null,
                    t);
            return false;
        });

        return storages;
    }

    @Override
    public IStateStorage findStorage(String instanceId) {
        // If no row has this primary key, `findByPk`'s null result yields a null storage.
        return createStorageFromRow(instancesTable.findByPk(instanceId));
    }

    public IStateStorage createStorageFromRow(EwfTableRow entry) {
        // Unlike `stateStorageFromRow`, passes the whole row and reads `getLastModificationTime`,
        // defaulting to 0 when absent; a null row gives null.
        return entry != null ? new DbStateStorage(entry, this,
                Optional.ofNullable(EwfDbInstancesTable.getLastModificationTime(entry)).orElse(0L)) : null;
    }

    /**
     * Returns EWF state of workflow instance.
     *
     * @param instanceId ID of workflow instance
     * @return EWF state of workflow instance
     */
    @Override
    public EwfExecutionStatus getInstanceState(String instanceId) {
        // Reads the status straight from the instances table on each call.
        return instancesTable.readExecutionStatus(instanceId);
    }
}
