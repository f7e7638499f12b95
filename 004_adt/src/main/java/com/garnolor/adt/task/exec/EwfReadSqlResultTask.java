/*
 * Runs a SQL query on a named data source and copies the query's output parameters into task
 * variables through the mapping. The config holds the connection name, query and mapping. validate
 * checks the mapping and then the query against the mapping's output parameters. The stoppable
 * instance evaluates the connection name, wraps the data source with logging, runs an
 * EwfSqlQueryProcessor and either records ERROR_CODE and fails or maps the stringified outputs
 * into the task context. stop reads the volatile processor field, so it can cancel a query while
 * run is executing it.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.sql.EwfSqlMappingHelper;
import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.adt.internal.sql.MappingValidator;
import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.EwfStringify;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.SQLCommand;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.LoggingDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

@WorkflowTask(largeIcon = "icons/ReadSQLResult.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfReadSqlResultTask")
public class EwfReadSqlResultTask implements IEwfTaskExecutableConfig {
    
    private String connectionName;
    private String query;
    private Mapping mapping;
    
    /**
     * Returns connection name configuration property value.
     */
    @DataSource
    @WorkflowExpression(semiExpression = true)
    @Required
    @DisplayPriority(priority = 1)
    public String getConnectionName() {
        return connectionName;
    }
    /**
     * Sets connection name configuration property value.
     *
     * @param connectionName new connection name
     */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
    
    /**
     * Returns task query.
     */
    @SQLCommand(sourceName = "connectionName")
    @WorkflowExpression(semiExpression = true)
    @Required
    @DoNotValidate
    @DisplayPriority(priority = 2)
    public String getQuery() {
        return query;
    }
    /**
     * Sets task query.
     *
     * @param query task query
     */
    public void setQuery(String query) {
        this.query = query;
    }
    
    /**
     * Returns mapping configuration.
     */
    @DisplayPriority(priority = 10)
    public Mapping getMapping() {
        return mapping;
    }
    /**
     * Sets mapping configuration.
     */
    public void setMapping(Mapping mapping) {
        this.mapping = mapping;
    }
    
    @Override
    public void validate(IValidationContext context, PathContext path) {
        MappingValidator.validate(mapping, context, path.addProperty("mapping"), true, new ArrayList<>());
        // When there is no mapping, null is passed as the output parameters, so the query is
        // validated without any.
        EwfSqlQueryProcessor.validate(query, mapping != null ? mapping.getOutputParameters() : null, context, path.addProperty("query"));
    }
    
    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfReadSqlResultTaskInstance(this, ctx);
    }
    
    /**
     * Task instance that can be stopped.
     */
    private static final class EwfReadSqlResultTaskInstance implements IEwfStoppableTaskExecutable {

        /**
         * The query is kept raw and handed to the processor as-is together with the expression
         * support; only the connection name is evaluated in run.
         */
        private final String sRawQuery;
        
        private final String sRawConnectionName;
        
        private final Mapping mapping;
        
        private IEwfTaskExecutionContext taskContext;
        
        /**
         * Volatile so that stop, called outside run, sees the logger that run assigned.
         */
        private volatile CombinedLogger logger;
        
        /**
         * Set only while run is between building the processor and its finally block; null at any
         * other time.
         */
        private volatile EwfSqlQueryProcessor proc;
        
        
        /**
         * Copies the config values at construction, so changes to the config after createInstance
         * do not reach this instance.
         */
        private EwfReadSqlResultTaskInstance(EwfReadSqlResultTask config, IEwfTaskExecutionContext taskContext) {
            this.sRawQuery = config.getQuery();
            this.sRawConnectionName = config.getConnectionName();
            this.mapping = config.getMapping();
            this.taskContext = taskContext;
        }
        
        
        @Override
        public TaskResult run() throws EwfRuntimeException {
            logger = EwfLogTools.createCombinedLoggers(taskContext);

            try {
                logger.info("Starting...");
                TimeCounter tc = new TimeCounter();
                
                String connectionName = taskContext.evaluateEwfSemiExpressionToString(sRawConnectionName, false);

                IDatabaseSupport dSupport = taskContext.getService(IDatabaseSupport.class);

                IDataSource ds = LoggingDataSource.create(dSupport.getDataSourceByName(connectionName), logger);
                
                // An unresolved name fails with EwfRuntimeException. run does not catch it, so it
                // leaves run after the finally block instead of becoming a TaskResult.
                if (ds == null) {
                    throw new EwfRuntimeException("unknown data source '" + connectionName + "'");
                }
                
                proc = new EwfSqlQueryProcessor(sRawQuery, mapping, taskContext.getService(IEwfExpressionSupport.class),
                        ds, taskContext);

                logger.info("Query prepared: " + proc.getQueryString());

                // A null result means success; otherwise the returned object carries the error
                // message and code.
                EwfSqlQueryProcessor.EwfQueryError result = proc.runQuery(true);
                if (result != null) {
                    logger.fatal(result.getErrorMessage());
                    // The processor's error code is stored in the ERROR_CODE task variable before
                    // the failed result is returned.
                    taskContext.setTaskVariable("ERROR_CODE", VarValue.ofInteger(result.getErrorCode()));
                    return new TaskResult(new EwfRuntimeException(result.getErrorMessage()));
                } else {
                    logger.info("Finished! ("+EwfLogTools.makeTimeSpentMsg(tc)+")");
                    
                    // Output parameters are converted to string values first, then mapped into the
                    // task context.
                    Map<String, VarValue> values = EwfStringify.stringify(proc.getOutputParameters());
                    EwfSqlMappingHelper.mapQueryOutputToTask(values, taskContext);
                    
                    return TaskResult.OK_RESULT;
                }
            } catch(SQLException e) {
                logger.fatal("SQL problem", e);
                // Every SQLException reaching this point records the fixed code -4 in ERROR_CODE.
                taskContext.setTaskVariable("ERROR_CODE", VarValue.ofInteger(-4));
                return new TaskResult(e);
            } finally {
                // Clearing proc means a stop after run ends passes null to cancelSafe rather than
                // the finished processor.
                proc = null;
                logger.close();
            }
        }
        
        @Override
        public void stop() {
            // Uses whatever proc and logger hold at this moment; before the processor is built, or
            // after run ends, proc is null.
            EwfSqlQueryProcessor.cancelSafe(proc, logger);
        }
    }
}
