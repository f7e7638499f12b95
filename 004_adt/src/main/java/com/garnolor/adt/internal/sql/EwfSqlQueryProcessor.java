/*
 * Turns a query string with embedded expressions into a JDBC command, runs it on a
 * non-transactional connection from the data source, and maps row values and output parameters
 * onto names from the mapping. The constructor parses the query once into the nested EwfQuery,
 * which owns the statement and result set. Each runQuery call creates a new statement, executes
 * it, and closes statement and connection in its finally block. One runQuery variant hands every
 * row to a caller's ISqlRowProcessor, while the other keeps only the first row plus output
 * parameters in the map returned by getOutputParameters. Mapping problems and missing results come
 * back as EwfQueryError values, SQL failures propagate as SQLException, and cancel works from
 * another thread while a query runs.
 */
package com.garnolor.adt.internal.sql;

import com.garnolor.adt.core.IEwfStoppableContext;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.runtime.EwfExecutionStoppedException;
import com.garnolor.adt.resources.AdtResourcesProvider;
import com.garnolor.adt.task.base.Mapping;
import com.garnolor.adt.tools.EwfStopTools;
import com.garnolor.adt.variables.EwfExpressionTools;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.validators.RequiredValidator;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to perform query processing and result set mapping to data model.
 *
 */
public class EwfSqlQueryProcessor {

    /**
     * Source of the connection opened anew by each runQuery call.
     */
    private final IDataSource ds;
    /**
     * Parsed command together with its statement lifecycle; shared by every runQuery call and by
     * cancel.
     */
    private final EwfQuery qryObject;
    /**
     * Output parameter mappings; their names and types feed parsing, and null or empty makes
     * hasNoOutputParams true, which turns on the no-result checks in runQuery(boolean).
     */
    private final Mapping.ParameterMapping[] pm;
    /**
     * Result set mappings; each 1-based index selects one column value of a fetched row, and null
     * means no named values are produced.
     */
    private final Mapping.ResultSetMapping[] rsm;
    /**
     * Values from the last runQuery(boolean) call: mapped first-row columns, then output
     * parameters, so an output parameter replaces a column mapping of the same name.
     */
    private final Map<String, Object> output = new HashMap<String, Object>();



    /**
     * A null mapping yields null for both arrays, so no columns are mapped and the query counts as
     * having no output parameters.
     */
    public EwfSqlQueryProcessor(String query, Mapping mapping, IEwfExpressionSupport eSupport, IDataSource ds, IEwfStoppableContext stoppableContext) {
        this(
            query,
            (mapping == null) ? null : mapping.getResultSet(),
            (mapping == null) ? null : mapping.getOutputParameters(),
            eSupport, ds,
            stoppableContext);

    }

    public EwfSqlQueryProcessor(String query, Mapping.ResultSetMapping[] resultSetMappings, Mapping.ParameterMapping[] parameterMappings,
            IEwfExpressionSupport eSupport, IDataSource ds, IEwfStoppableContext stoppableContext)
    {
        // Checked here because parse hands eSupport to the evaluator; the data source is not
        // checked and is first used in runQuery.
        AssertUtil.assertNotNull(eSupport, "cannot locate expression support");
        this.ds = ds;
        this.pm = parameterMappings;
        this.rsm = resultSetMappings;
        // Parsing is eager, so any exception from the evaluator surfaces from the constructor
        // rather than from runQuery; pm is passed so output parameter names arrive with their
        // declared types.
        this.qryObject = new EwfQuery(parse(query, eSupport, pm), stoppableContext);
    }

    /**
     * Parses query string.
     *
     * @param query
     *            - query string to pe parsed
     * @param eSupport
     * @return model with processed query command as well as prepared statement data
     */
    static public EwfSqlCommandData parse(String query, IEwfExpressionSupport eSupport,
        Mapping.ParameterMapping[] outputParams)
    {
        // asMap turns the output parameter mappings into a name-to-type map, and a null array
        // becomes an empty map rather than null.
        return EwfExpressionTools.evaluateSemiExpressionToSqlData(query, eSupport, asMap(outputParams));
    }

    /**
     * Regardless to configuration, this validates the query string and respects
     * required flag.
     *
     * @param query
     * @param outputParams
     * @param context
     * @param path
     */
    static public void validate(String query, Mapping.ParameterMapping[] outputParams, IValidationContext context, PathContext path) {
        // Parsing below runs whatever this check reports, so an empty query can yield a second,
        // parse-related message.
        RequiredValidator.validate(query, context, path);
        IEwfExpressionSupport eSupport = (IEwfExpressionSupport) context.getAdapter(IEwfExpressionSupport.class);
        try {
            // The parsed result is discarded; only whether evaluation throws matters here.
            EwfExpressionTools.evaluateSemiExpressionToSqlData(query, eSupport, asMap(outputParams));
        } catch (Exception e) {
            // Unwrapping lets a nested ExpressionConfigException still get its localized text from
            // its key and arguments; any other failure falls back to the outer exception's
            // message.
            Throwable cause = ExceptionUtil.unwrapException(e);
            String message;
            if (cause instanceof ExpressionConfigException) {
                // message was prepared, use it
                ExpressionConfigException expCfgEx = (ExpressionConfigException) cause;
                message = AdtResourcesProvider.getProvider().getMessage(expCfgEx.getKey(), expCfgEx.getArgs());
            } else {
                message = e.getMessage();
            }
            context.addMessage(Severity.ERROR, "wf.validate.sqlTask.queryParseProblem", new Object[] { message }, path);
        }
    }

    public EwfQueryError runQuery(ISqlRowProcessor rowProcessor) throws SQLException, EwfExecutionStoppedException {
        IConnection c = null;
        try {
            // Closed in the finally block together with the statement, even when a row processor's
            // mapping error ends the loop early.
            c = ds.getNonTransactionalConnection();
            // false selects a plain execute so a result set can come back; a null result set means
            // no row is processed and null is returned.
            ResultSet rs = qryObject.execute(c, false);
            if (rs != null) {
                VarValue[] values = null;
                EwfResultSetMapper rsMapper = new EwfResultSetMapper(rs);
                // Rows are mapped and passed on one by one; the first mapping error stops fetching
                // and is returned at once.
                while ((values = rsMapper.fetchNextRow()) != null) {
                    EwfQueryError result = processResultSet(values, rsm, rowProcessor);
                    if (result != null) {
                        return result;
                    }
                }
            }
        } finally {
            // The statement and its result set are closed before the connection they belong to.
            qryObject.close();
            SqlUtils.safeConnectionClose(c);
        }
        return null;
    }

    /**
     * Runs query in standard way (result set, output parameters)
     *
     * @param mustHaveResult
     *            - if true, at least one row must be present in result set
     * @return
     * @throws SQLException
     * @throws EwfExecutionStoppedException
     */
    public EwfQueryError runQuery(boolean mustHaveResult) throws SQLException, EwfExecutionStoppedException {
        IConnection c = null;
        try {
            // clear output if previously returned
            output.clear();

            c = ds.getNonTransactionalConnection();
            // mustHaveResult false selects batch execution in EwfQuery.execute, whereas true
            // selects a plain execute so a result set is available.
            ResultSet rs = qryObject.execute(c, !mustHaveResult);
            VarValue[] values = null;
            if (rs != null) {
                EwfResultSetMapper rsMapper = new EwfResultSetMapper(rs);
                // Only the first row is fetched; further rows are ignored.
                values = rsMapper.fetchNextRow();
            } else {
                // A missing result set is accepted when output parameters are configured, since
                // they can supply the values instead.
                if (mustHaveResult && hasNoOutputParams()) {
                    // no result set returned but required - that is an error
                    return EwfQueryError.error("query did not return any result set", EwfSqlTaskReturnCodes.RC_NO_RESULT_SET);
                }
            }

            // Reached with a result set that has no rows: with mustHaveResult true and no output
            // parameters this returns RC_RESULT_NO_DATA (-2).
            if (mustHaveResult && values == null && hasNoOutputParams()) {
                return EwfQueryError.error("result set contains no data", EwfSqlTaskReturnCodes.RC_RESULT_NO_DATA);
            }

            if (values != null) {
                // Copies each mapped value's plain object, taken out of its VarValue, into output
                // under its mapping name.
                ISqlRowProcessor rowProcessor = new ISqlRowProcessor() {
                    @Override
                    public void processRow(VarValue[] values, Map<String, VarValue> resultSetMappingNameToValueMap) {
                        for (Map.Entry<String, VarValue> entry : resultSetMappingNameToValueMap.entrySet()) {
                            output.put(entry.getKey(), entry.getValue().getValue());
                        }
                    }
                };
                EwfQueryError result = processResultSet(values, rsm, rowProcessor);
                if (result != null) {
                    return result;
                }
            }
            // Runs even when no row was fetched, so output parameters still reach output; a row
            // mapping error returned above skips this step.
            processOutputParameters();
        } finally {
            qryObject.close();
            SqlUtils.safeConnectionClose(c);
        }
        return null;
    }

    /**
     * A null processor is ignored, and an SQLException from cancel is logged rather than thrown.
     */
    public static void cancelSafe(EwfSqlQueryProcessor processor, ILogger logger) {
        if (processor != null) {
            try {
                processor.cancel();
            } catch (SQLException e) {
                logger.fatal("Problem while cancelling query", e);
            }
        }
    }

    /**
     * Builds the name-to-value map from 1-based mapping indices and passes it with the whole row
     * to the processor; an index beyond the row width returns RC_BAD_MAPPING before the processor
     * sees the row.
     */
    private EwfQueryError processResultSet(VarValue[] values, Mapping.ResultSetMapping[] rsm, ISqlRowProcessor rowProcessor) {
        // copy values to an container
        Map<String, VarValue> resultSetMappingNameToValueMap;
        if (rsm != null) {
            final int resultSize = values.length;
            resultSetMappingNameToValueMap = new HashMap<String, VarValue>(rsm.length);

            for (final Mapping.ResultSetMapping rm : rsm) {
                int idx = rm.getIndex();
                // With 3 columns, index 3 reads values[2] while index 4 returns RC_BAD_MAPPING
                // (-3).
                if (idx > resultSize) {
                    return EwfQueryError.error(
                        "invalid mapping, result set index (" + idx + ") out of bounds (" + (resultSize) + ")",
                        EwfSqlTaskReturnCodes.RC_BAD_MAPPING);
                } else {
                    VarValue val = values[rm.getIndex() - 1];
                    // When two mappings share a name, the later mapping's value is kept.
                    resultSetMappingNameToValueMap.put(rm.getName(), val);
                }
            }
        } else {
            // Without mappings the processor still gets the raw row, with an empty immutable name
            // map.
            resultSetMappingNameToValueMap = Collections.emptyMap();
        }

        rowProcessor.processRow(values, resultSetMappingNameToValueMap);

        return null;
    }

    private void processOutputParameters() throws SQLException {
        // Read from the callable statement after execution, so this must come before close in
        // runQuery's finally block.
        Map<String, Object> read = qryObject.readOutputParameters();
        output.putAll(read);
    }

    /**
     * Disposable query object that handle parameter setting and query execution to prevent access
     * to prepared (callable) statements directly.
     *
     *
     */
    private static class EwfQuery {

        private final String query;
        /**
         * Kept in command order: setupParameters binds inputs and registers outputs in this order,
         * and readOutputParameters reads outputs back the same way.
         */
        private final List<EwfSqlCommandParameter> params = new ArrayList<EwfSqlCommandParameter>();
        private final boolean hasOutputParams;
        private final IEwfStoppableContext stoppableContext;

        /**
         * Replaced on each createStatement call and nulled by close; cancel reads it from another
         * thread while execution is in progress.
         */
        private PreparedStatement statement;
        private ResultSet rs;

        /**
         * flag to keep track if we are executing query or not to be able to close query when
         * finished
         */
        private boolean isExecuting;

        private EwfQuery(EwfSqlCommandData model, IEwfStoppableContext stoppableContext) {
            this.query = model.getCommand();
            this.params.addAll(model.getParameters());
            this.hasOutputParams = model.hasOutputParameters();
            this.stoppableContext = stoppableContext;
        }

        private void setupParameters() throws SQLException {
            for (EwfSqlCommandParameter par : params) {
                // Output parameters need a CallableStatement; createStatement prepares a call when
                // the model reports output parameters, otherwise asCallableStatement throws
                // IllegalStateException.
                if (par.isOutput()) {
                    par.registerToStatement(asCallableStatement());
                } else {
                    par.setToStatement(statement);
                }
            }
        }

        private CallableStatement asCallableStatement() {
            if (statement instanceof CallableStatement) {
                return (CallableStatement) statement;
            } else {
                throw new IllegalStateException("Statement is not of CallableStatement type");
            }
        }

        /**
         * Creates and binds a new statement, runs it with isExecuting set so cancel can target it,
         * and keeps the result set in rs so close can release it.
         */
        private ResultSet execute(IConnection c, boolean useBatch) throws SQLException, EwfExecutionStoppedException {
            createStatement(c);
            // Stop requests are checked both before running and after it returns, so a stop asked
            // for during a long execution is noticed once the driver returns.
            EwfStopTools.checkStop(stoppableContext);

            // The flag covers only the driver call, and the finally resets it and wakes a waiting
            // cancel even when execution throws.
            setIsExecuting(true);
            try {
                if (useBatch) {
                    // using batch means that result set is ignored => cannot be returned
                    statement.addBatch();
                    statement.executeBatch();
                } else {
                    statement.execute();
                }
            } finally {
                setIsExecuting(false);
            }
            rs = statement.getResultSet();
            EwfStopTools.checkStop(stoppableContext);
            return rs;
        }

        /**
         * After trimming, '{call p(?)}' starts with '{' and ends with '}', so this returns true,
         * while 'select 1' returns false; null or blank input also returns false.
         */
        private boolean requestsProcedureCall() {
            String tQuery = StringUtil.trimToNull(query);
            if (tQuery == null) {
                return false;
            }

            /*
             * JDBC escape syntax for procedure calls is enclosed in curly braces - computational
             * and syntax overhead is not an problem, since this is executed once
             */
            return tQuery.charAt(0) == '{' && tQuery.charAt(tQuery.length() - 1) == '}';
        }

        /**
         * Synchronized with close, cancel and setIsExecuting so the statement field is not swapped
         * while another thread holds the monitor.
         */
        private synchronized void createStatement(IConnection c) throws SQLException {
            // A plain PreparedStatement is used only without output parameters and without escape
            // call syntax; otherwise prepareCall supplies a CallableStatement.
            if (!hasOutputParams && !requestsProcedureCall()) {
                statement = c.prepareStatement(query);
            } else {
                statement = c.prepareCall(query);
            }
            setupParameters();
        }

        /**
         * The result set is closed before its statement, and both fields are nulled so this query
         * object can be executed again.
         */
        private synchronized void close() {
            SqlUtils.safeResultSetClose(rs);
            rs = null;
            SqlUtils.safeStatementClose(statement);
            statement = null;
        }

        /**
         * Calls statement.cancel repeatedly, waiting up to 100 ms between tries, until
         * setIsExecuting(false) clears the flag; wait releases the monitor so the executing thread
         * can reach setIsExecuting, and with nothing running this returns at once.
         */
        private synchronized void cancel() throws SQLException {
            while (isExecuting) {
                statement.cancel();
                try {
                    // An interrupt only leads to another loop check, so cancel returns only after
                    // execution has ended.
                    wait(100);
                } catch (InterruptedException e) {
                    // we don't care, just enter again
                }
            }
        }

        /**
         * notifyAll wakes a cancel call waiting in its loop as soon as execution ends, rather than
         * after its full 100 ms wait.
         */
        private synchronized void setIsExecuting(boolean isExecuting) {
            this.isExecuting = isExecuting;
            if (!isExecuting) {
                notifyAll();
            }
        }

        private String getQueryString() {
            return query;
        }

        /**
         * Must run after execute and before close: once close nulls the statement,
         * asCallableStatement throws for any output parameter.
         */
        private Map<String, Object> readOutputParameters() throws SQLException {
            Map<String, Object> out = new HashMap<String, Object>();

            for (EwfSqlCommandParameter par : params) {
                if (!par.isOutput()) {
                    // nothing to do
                    continue;
                }
                out.put(par.getName(), par.readFromStatement(asCallableStatement()));
            }
            return out;
        }

    }

    /**
     * A message plus one of the EwfSqlTaskReturnCodes values; instances come only from the private
     * error factory, used by the enclosing processor.
     */
    public static class EwfQueryError {
        private String errorMessage;
        private int errorCode;

        private EwfQueryError(String errorMessage, int errorCode) {
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }

        private static EwfQueryError error(String msg, int code) {
            return new EwfQueryError(msg, code);
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

    }

    /**
     * A null array gives an empty map, and a later mapping with the same name replaces the earlier
     * type.
     */
    private static Map<String, RuntimeDataType> asMap(Mapping.ParameterMapping[] params) {
        Map<String, RuntimeDataType> out = new HashMap<String, RuntimeDataType>();

        if (params != null) {
            for (Mapping.ParameterMapping param : params) {
                out.put(param.getName(), RuntimeDataType.from(param.getType()));
            }
        }
        return out;
    }

    private boolean hasNoOutputParams() {
        return pm == null || pm.length == 0;
    }

    /**
     * Returns the command kept after parsing, not necessarily the text passed to the constructor.
     */
    public String getQueryString() {
        return qryObject.getQueryString();
    }

    /**
     * @return result mapped data from last query execution
     */
    public Map<String, Object> getOutputParameters() {
        // A read-only view of the live map, so the next runQuery(boolean) call clears and refills
        // what a caller already holds.
        return Collections.unmodifiableMap(output);
    }

    /**
     * Promise to cancel query if running. Must be called from different thread than execution. Can
     * be called repeatedly.
     *
     * @throws SQLException
     */
    public void cancel() throws SQLException {
        // EwfQuery.cancel blocks the caller until the current execution has ended.
        qryObject.cancel();
    }
}
