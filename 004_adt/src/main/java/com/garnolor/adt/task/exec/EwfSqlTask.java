/*
 * Configures and runs a workflow task that executes one SQL command against a named data source.
 * The config keeps the connection name and the query as semi-expressions, and createInstance
 * passes both raw texts to an instance. run evaluates the connection name, looks up the data
 * source and wraps it with logging, then hands the query to EwfSqlQueryProcessor. The logger and
 * processor sit in volatile fields so stop can cancel the query that run is executing, and
 * exceptions raised after the logger is created are logged and returned as a failed TaskResult
 * rather than thrown.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisplayName;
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

@WorkflowTask(largeIcon = "icons/ExecuteSQL.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfSqlTask")
public class EwfSqlTask implements IEwfTaskExecutableConfig {

    private String connectionName; // data source name
    private String query;

    @SQLCommand(sourceName = "connectionName")
    @Required
    @WorkflowExpression(semiExpression = true)
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }


    @Override
    public void validate(IValidationContext context, PathContext path) {
    }

    @DataSource
    @Required
    @WorkflowExpression(semiExpression = true)
    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // Only raw expression text is passed on; nothing is evaluated until run.
        return new EwfSqlTaskInstance(ctx, getConnectionName(), query);
    }

    private static class EwfSqlTaskInstance implements IEwfStoppableTaskExecutable {

        private final String connectionName;
        private final String sqlCommand;
        private final IEwfTaskExecutionContext taskContext;
        /**
         * Volatile so a stop call from another thread sees the logger and processor that run most
         * recently assigned.
         */
        private volatile CombinedLogger logger;
        private volatile EwfSqlQueryProcessor proc;


        private EwfSqlTaskInstance(IEwfTaskExecutionContext taskContext, String connectionName, String sqlCommand) {

            this.connectionName = connectionName;
            this.sqlCommand = sqlCommand;
            this.taskContext = taskContext;
        }

        @Override
        public TaskResult run() {
            // Created before the try so the catch and finally blocks can use it.
            logger = EwfLogTools.createCombinedLoggers(taskContext);

                try {
                    final TimeCounter tc = new TimeCounter();
                    logger.info("starting...");

                    IDatabaseSupport support = taskContext.getService(IDatabaseSupport.class);
                    // Resolved here rather than in the constructor, so an evaluation error lands
                    // in the catch below and becomes a failed result.
                    String connName = taskContext.evaluateEwfSemiExpressionToString(connectionName, false);
                    IDataSource ds = LoggingDataSource.create(support.getDataSourceByName(connName), logger);
                    // The exception thrown here is caught by the catch below, so the failure is
                    // logged fatally a second time as "Error processing task" and returned as a
                    // failed result.
                    if (ds == null) {
                        String msg = "Cannot find database connection named '" + connName + "'";
                        logger.fatal(msg);
                        throw new EwfRuntimeException(msg);
                    }

                    // Assigned to the volatile field before the query starts so stop can reach it
                    // while runQuery is in progress.
                    proc = new EwfSqlQueryProcessor(sqlCommand, null, taskContext.getService(IEwfExpressionSupport.class), ds, taskContext);
                    logger.info("Executing SQL command: " + proc.getQueryString());
                    // Failure is reported through the returned error object rather than an
                    // exception.
                    EwfSqlQueryProcessor.EwfQueryError result = proc.runQuery(false);

                    if (result != null) { // there was an error during query execution
                        logger.fatal(result.getErrorMessage());
                        // ERROR_CODE is set only on this path; a successful run or a caught
                        // exception leaves that task variable untouched.
                        taskContext.setTaskVariable("ERROR_CODE", VarValue.ofInteger(result.getErrorCode()));
                        return new TaskResult(new EwfRuntimeException(result.getErrorMessage()));
                    }
                    logger.info("Finished! " + EwfLogTools.makeTimeSpentMsg(tc));

                    return TaskResult.OK_RESULT;
                } catch (Exception e) {
                    logger.fatal("Error processing task", e);
                    return new TaskResult(e);

                } finally {
                    // Cleared so a stop after run ends hands null to cancelSafe instead of the
                    // finished processor.
                    proc = null;
                    logger.close();
                }
        }

        @Override
        public void stop() {
            // Passes proc as it stands, which is null before the processor is built and after run
            // finishes; logger is also null if run has never been called.
            EwfSqlQueryProcessor.cancelSafe(proc, logger);
        }
    }
}
