/*
 * Defines a workflow task that repeatedly runs an SQL query and waits until a boolean condition
 * over the query's output becomes true. The config adds a condition expression and an output
 * Mapping to the SQL settings of SqlWaitingTaskBase. validate checks both and warns when a mapped
 * name matches a global variable. On each check the instance runs the query, exposes its output
 * parameters as local variables over the workflow variables and evaluates the condition, copying
 * the outputs into task variables only on a match.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.expression.EwfExpressionSupport;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.model.validation.WorkflowExpressionValidator;
import com.garnolor.adt.internal.core.runtime.EwfLocalVariablesSupport;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.sql.EwfSqlMappingHelper;
import com.garnolor.adt.internal.sql.EwfSqlQueryProcessor;
import com.garnolor.adt.internal.sql.MappingValidator;
import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.task.base.SqlWaitingTaskBase;
import com.garnolor.adt.task.base.WaitingTaskInstanceBase;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.EwfStringify;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.LoggingDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.validators.RequiredValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@WorkflowTask(largeIcon = "icons/WaitForSQLValue.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfWaitForSqlValueTask")
public class EwfWaitForSqlValueTask extends SqlWaitingTaskBase {

    /**
     * Describes the query's output parameters; when null, outputParameters returns null as well.
     */
    private Mapping mapping;
    private String condition;

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new WaitForSqlValueTaskInstance(this, ctx);
    }

    @Required
    @DisplayPriority(priority = 3)
    @WorkflowExpression(returnType = DataTypeEnum.BOOLEAN)
    @DoNotValidate
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Mapping getMapping() {
        return mapping;
    }

    public void setMapping(Mapping mapping) {
        this.mapping = mapping;
    }

    @Override
    public void validate(IValidationContext context, PathContext path) {
        super.validate(context, path);

        RequiredValidator.validate(condition, context, path.addProperty("condition"));

        // The condition is validated as a BOOLEAN expression with the mapping's parameter names
        // supplied, because at run time it is evaluated with those names as local variables.
        WorkflowExpressionValidator.validateExpression(condition, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN),
                context, path.addProperty("condition"), EwfSqlMappingHelper.parameterNames(mapping));

        // Starts empty and is read after the call, so it carries the names MappingValidator
        // collects from the mapping.
        List<String> mappedNames = new ArrayList<String>();
        MappingValidator.validate(mapping, context, path.addProperty("mapping"), true, mappedNames);

        IEwfVariableSupport gvSupport = (IEwfVariableSupport) context.getAdapter(IEwfVariableSupport.class);
        // A mapped name that equals a global variable only draws a warning, attached at the task's
        // path rather than under mapping.
        for (String mName : mappedNames) {
            if (gvSupport.hasVariable(mName))
                context.addMessage(Severity.WARNING, "wf.validate.sqlTask.mappingNameOverridesGlobalVariable", 
                        new Object[]{mName}, path);
        }
    }

    @Override
    protected Mapping.ParameterMapping[] outputParameters() {
        return mapping != null ? mapping.getOutputParameters() : null;
    }


    private static class WaitForSqlValueTaskInstance extends WaitingTaskInstanceBase {

        private final String sRawQuery;
        private final String condition;
        private EwfSqlQueryProcessor proc;
        /**
         * Raw connection expression until init replaces it with the evaluated name.
         */
        private String connectionName;
        private Mapping mapping;
        /**
         * Stored so testCondition can reach the variable service and write task variables.
         */
        private IEwfTaskExecutionContext taskContext;

        private WaitForSqlValueTaskInstance(EwfWaitForSqlValueTask config, IEwfTaskExecutionContext taskContext) {
            super(config, taskContext);

            sRawQuery = config.getQuery();
            connectionName = config.getConnectionName();
            condition = config.getCondition();
            mapping = config.getMapping();
            this.taskContext = taskContext;
        }

        @Override
        protected void init(IEwfTaskExecutionContext taskContext) throws EwfRuntimeException {
            IDatabaseSupport dsSupport = taskContext.getService(IDatabaseSupport.class);
            connectionName = taskContext.evaluateEwfSemiExpressionToString(connectionName, false);

            IDataSource ds = LoggingDataSource.create(dsSupport.getDataSourceByName(connectionName),
                    EwfLogTools.createCombinedLoggers(taskContext));
            if (ds == null)
                throw new EwfRuntimeException("unknown data source '" + connectionName +"'");

            // Unlike the row-waiting task, the config's mapping is passed here, and testCondition
            // reads the processor's output parameters after each query.
            proc = new EwfSqlQueryProcessor(sRawQuery, mapping, taskContext.getService(IEwfExpressionSupport.class), ds, taskContext);
        }

        @Override
        protected void onFinish() throws Exception {
            proc = null;
        }

        @Override
        protected boolean testCondition() throws Exception {
            EwfSqlQueryProcessor.EwfQueryError res = proc.runQuery(true);
            // Every error result ends the wait by throwing; unlike the row-waiting task, no error
            // code is treated as a reason to keep waiting.
            if (res != null)
                throw new EwfRuntimeException(res.getErrorMessage());

            // The same converted map feeds both the condition and, on a match, the task variables.
            Map<String, VarValue> outputPars = EwfStringify.stringify(proc.getOutputParameters());

            // A fresh expression support is built per check so the condition sees this query's
            // outputs, layered over the workflow variables.
            IEwfExpressionSupport es = new EwfExpressionSupport(
                    new EwfLocalVariablesSupport(taskContext.getService(IEwfVariableSupport.class), outputPars));

            VarValue result = EwfExpressionTools.evaluateCommonExpression(condition, es,
                    RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN));
            // Only a value equal to Boolean.TRUE counts; FALSE, null or any other value makes
            // testCondition return false.
            boolean ok = Boolean.TRUE.equals(result.getValue());

            // Task variables are written only when the condition holds, so outputs from checks
            // that return false are discarded.
            if (ok) { // understand as a match
                // update task variables
                EwfSqlMappingHelper.mapQueryOutputToTask(outputPars, taskContext);
            }

            return ok;
        }
    }
}
