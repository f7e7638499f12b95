/*
 * Runs a SQL query on a named connection and makes each returned row one iteration value.
 * SqlRowIterator holds the connection name, the query and an optional result-set mapping, adds
 * mapping and query checks to validation, and hands these to SqlIteratorInstance. That instance's
 * evaluate resolves the connection name and keeps the task context, which iterate needs because
 * queryProcess gets services and the data source through it. The query runs to completion inside
 * iterate and collects every row into a list that nextValue then walks; stop cancels a query still
 * in progress.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.adt.internal.sql.ISqlRowProcessor;
import com.garnolor.adt.internal.sql.MappingValidator;
import com.garnolor.adt.task.base.SqlMapper;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.SQLCommand;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.LoggingDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Execute a query in a DB. Each row from output create iteration.
 */
public class SqlRowIterator extends TaskIterator {

    /** Name of DB connection to use. */
    private String connectionName;

    /** Query to run. */
    private String query;

    /** Mapper for connection of result set. */
    private SqlMapper mapping;


    /**
     * Optional; when null the query processor is given no result-set mapping.
     */
    @DisplayPriority(priority = 10)
    public SqlMapper getMapping() {
        return mapping;
    }

    public void setMapping(SqlMapper mapping) {
        this.mapping = mapping;
    }

    @DataSource
    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    @SQLCommand(sourceName = "connectionName")
    @Required
    @DisplayPriority(priority = 2)
    @WorkflowExpression(semiExpression = true)
    @DoNotValidate
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void validate(IValidationContext context, PathContext path) {
        // Adds mapping and query checks to the inherited validation and reports them under the
        // 'mapping' and 'query' property paths.
        super.validate(context, path);

        MappingValidator.validateResultSet(mapping, context, path.addProperty("mapping"), false, new ArrayList<>());
        EwfSqlQueryProcessor.validate(query, null, context, path.addProperty("query"));
    }

    @Override
    public ITaskIteratorInstance createInstance(IEwfTaskExecutionContext context) {
        return new SqlIteratorInstance(this);
    }



    /**
     * SQL iterator instance.
     */
    private static final class SqlIteratorInstance extends TaskIteratorInstance {

        private String connectionName;
        private String query;
        private SqlMapper mapping;
        /**
         * Set only by evaluate; queryProcess dereferences it, so evaluate must run before iterate.
         */
        private IEwfTaskExecutionContext taskContext;

        /** List of iterable items. */
        private List<IIterationValue> resultList;

        /** Iterator over iteration items. */
        private Iterator<IIterationValue> itIterator;

        /** Query processor instance, if null query isn't running */
        private volatile EwfSqlQueryProcessor proc;

        /**
         * @param config configuration of the task
         */
        public SqlIteratorInstance(SqlRowIterator config) {
            super(config);
            connectionName = config.getConnectionName();
            query = config.getQuery();
            mapping = config.getMapping();
        }

        @Override
        public void iterate(IEwfTaskExecutionContext context) throws Exception {

            // The list is created before the query runs because the row callback appends to it;
            // the iterator is made only after the query returns, so it covers every row.
            resultList = new ArrayList<IIterationValue>();

            queryProcess();

            itIterator = resultList.iterator();
        }

        @Override
        public void evaluate(IEwfTaskExecutionContext context) {
            super.evaluate(context);
            connectionName = context.evaluateEwfSemiExpressionToString(connectionName, false);
            // Kept for queryProcess, which gets the expression and database services and the
            // loggers through this context.
            this.taskContext = context;
        }

        @Override
        public List<IIterationValue> iterationValues() {
            // Returns the list that nextValue walks; it is null until iterate has run.
            return resultList;
        }

        @Override
        public IIterationValue nextValue() {
            if (itIterator.hasNext()) {
                return itIterator.next();
            } else {
                return null;
            }
        }

        public void queryProcess() throws Exception {
            ISqlRowProcessor rowProcessor = new ISqlRowProcessor() {
                @Override
                public void processRow(VarValue[] values, Map<String, VarValue> resultSetMappingNameToValueMap) {
                    // Each row's mapped name-to-value map is merged through the inherited
                    // mergeVariableAndResultMap; the positional values array is not used.
                    resultList.add(new IterationValue(mergeVariableAndResultMap(resultSetMappingNameToValueMap)));
                }
            };

            IEwfExpressionSupport eSupport = taskContext.getService(IEwfExpressionSupport.class);
            IDatabaseSupport dSupport = taskContext.getService(IDatabaseSupport.class);
            // Wraps the named data source so its activity is logged to the task's combined
            // loggers.
            IDataSource ds = LoggingDataSource.create(dSupport.getDataSourceByName(connectionName), EwfLogTools.createCombinedLoggers(taskContext));

            // Stored in the volatile field so that stop, called from another thread, sees the
            // processor that is running.
            proc = new EwfSqlQueryProcessor(query, mapping == null ? null : mapping.getResultSet(), null, eSupport, ds, taskContext);
            EwfSqlQueryProcessor.EwfQueryError error = proc.runQuery(rowProcessor);
            // Failure comes back as an error object rather than an exception; turning it into
            // EwfRuntimeException makes iterate fail with the processor's message.
            if (error != null) {
                throw new EwfRuntimeException(error.getErrorMessage());
            }
            // Cleared after a successful run, so a later stop finds the field null.
            proc = null;
        }

        @Override
        public int iterationSize() {
            // Zero before iterate; afterwards the number of rows collected.
            return resultList != null ? resultList.size() : 0;
        }

        @Override
        public void stop() {
            // cancel the running query
            EwfSqlQueryProcessor.cancelSafe(proc, logger);
        }
    }



}
