/*
 * Adds a SQL query and a data source connection name to the polling settings of WaitingTaskBase.
 * Validation first runs the parent's checks, then checks the query against the output parameter
 * mappings a subclass supplies. Problems with the query are reported under the "query" property of
 * the given path.
 */
package com.garnolor.adt.task.base;

import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.SQLCommand;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public abstract class SqlWaitingTaskBase extends WaitingTaskBase {

    protected String query;

    protected String connectionName;

    @Override
    public void validate(final IValidationContext context, PathContext path) {
        super.validate(context, path);
        // The query is validated in its raw, unevaluated form, together with the mappings the
        // query's results are expected to fill.
        EwfSqlQueryProcessor.validate(query, outputParameters(), context, path.addProperty("query"));
    }

    @SQLCommand(sourceName = "connectionName")
    @DoNotValidate
    @Required
    @DisplayPriority(priority = 2)
    @WorkflowExpression(semiExpression = true)
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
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

    /**
     * Output parameter mappings that validate checks the query against; each subclass defines
     * which mappings apply.
     */
    protected abstract Mapping.ParameterMapping[] outputParameters();
}
