/*
 * Defines a workflow task that waits until an SQL query returns at least one row. The query and
 * connection name are inherited from SqlWaitingTaskBase. The instance resolves the connection and
 * builds an EwfSqlQueryProcessor in init, reruns the query on each testCondition call and drops
 * the processor in onFinish. The result serves only as a yes-or-no signal, so outputParameters
 * returns null.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.task.base.SqlWaitingTaskBase;
import com.garnolor.adt.task.base.WaitingTaskInstanceBase;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.LoggingDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;

/**
 * Task that waits until result of given SQL query is not empty.
 * <p> This task cannot provide any output, its parameter mapping is empty.
 * Only the fact that the query returns some SQL rows is of interest.
 */
@WorkflowTask(largeIcon="icons/WaitForSQLRow.large.png", category=@WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfWaitForSqlRowTask")
public class EwfWaitForSqlRowTask extends SqlWaitingTaskBase {

	@Override
	protected Mapping.ParameterMapping[] outputParameters() { return null; } // this task cannot own output parameters

    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfWaitForSqlRowTaskInstance(this, ctx);
    }

    private static class EwfWaitForSqlRowTaskInstance extends WaitingTaskInstanceBase {

        private final String sRawQuery;
        private final String sRawConnectionName;
        /**
         * Holds the evaluated name; sRawConnectionName keeps the original expression text.
         */
        private String connectionName;
        private EwfSqlQueryProcessor proc;

        public EwfWaitForSqlRowTaskInstance(EwfWaitForSqlRowTask config, IEwfTaskExecutionContext ctx) {
            super(config, ctx);
            sRawQuery = config.getQuery();
            sRawConnectionName = config.getConnectionName();
        }

        @Override
        protected void init(IEwfTaskExecutionContext taskContext) throws EwfRuntimeException {
            connectionName = taskContext.evaluateEwfSemiExpressionToString(sRawConnectionName, false);

            // The database service is looked up through getExecutionContext() here, whereas the
            // other SQL tasks ask the task context directly.
            IDatabaseSupport dsSupport = taskContext.getExecutionContext().getService(IDatabaseSupport.class);
            IDataSource ds = LoggingDataSource.create(dsSupport.getDataSourceByName(connectionName),
                    EwfLogTools.createCombinedLoggers(taskContext));
            if (ds == null)
                throw new EwfRuntimeException("unknown data source '" + connectionName +"'");

            // null is passed as the mapping, in line with the task having no output parameters.
            proc = new EwfSqlQueryProcessor(sRawQuery, null, taskContext.getService(IEwfExpressionSupport.class), ds, taskContext);
        }

        @Override
        protected void onFinish() throws Exception {
            // Releases the processor once waiting ends.
            proc = null;
        }

        @Override
        protected boolean testCondition() throws Exception {
            // Runs the query again on every check.
            EwfSqlQueryProcessor.EwfQueryError result = proc.runQuery(true);
            // The else pairs with the inner if, so a null result skips both branches; error code
            // -2 returns false and any other error ends the wait by throwing.
            if (result != null) // there was an error during query execution
            	if (result.getErrorCode() == -2) { // -2 means the query returned no rows, keep waiting
                    return false;                	
                } else {
                    throw new EwfRuntimeException(result.getErrorMessage());
                }

            // Reached only when runQuery returned null, that is, the query ran and produced rows.
            return true;
        }
    }
}
