/*
 * Reads named values from a key=value properties file and stores them as typed task variables.
 * ReadPropertyFile is the configuration: it holds the variable mappings, reports blank and
 * repeated mapping names in validate, and builds a ReadPropertyFileInstance per run through
 * createInstance. The instance resolves the file path and encoding when constructed and loads the
 * file into ReadFileTaskProperties, which flags repeated keys and logs once when the entry count
 * passes the line limit. It then parses each mapped key with that mapping's data format
 * parameters. Failures come back as a TaskResult plus an ERROR_CODE task variable rather than as a
 * thrown exception.
 */
package com.garnolor.adt.variables.read;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.exec.EwfReadFileVariablesTask;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.parse.IParseStrategy;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.tasks.common.parse.DataFormatParameters;
import com.garnolor.dqc.tasks.common.parse.DataFormatParametersUtils;
import com.garnolor.dqc.tasks.common.spark.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Configuration element for reading variables from a key-value file.
 *
 * <p>The file should have entries in a format such as:
 * <pre>
 *     key1=val1
 *     key2=val2
 *     key3=val3
 * </pre>
 */
public class ReadPropertyFile implements IFileVariables {

    /**
     * Shared empty default, so a configuration with no mappings runs the mapping loop zero times
     * instead of failing on null.
     */
    private static final VariableMapping[] NO_VARIABLE = new VariableMapping[0];
    private static final String ERROR_CODE = "ERROR_CODE";
    /**
     * Codes stored in the ERROR_CODE task variable: -1 when the file repeats a key, -2 for any
     * other failure caught in run.
     */
    private static final int RC_DUPL_DATA = -1;
    private static final int RC_TASK_ERROR = -2;

    /**
     * Variable mappings to be read from the property file
     */
    protected VariableMapping[] variables = NO_VARIABLE;

    @Expanded
    public VariableMapping[] getVariables() {
        return variables;
    }

    public void setVariables(VariableMapping[] variables) {
        this.variables = variables;
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context, EwfReadFileVariablesTask task) {
        return new ReadPropertyFileInstance(context, this, task);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        // Collects a (trimmed name, index) pair for every mapping, null names included, so later
        // messages can point at the exact position.
        List<Pair<String, Integer>> pairNamePosList = new ArrayList<>();

        if (variables != null) {
            int pos = 0;
            for (VariableMapping var : variables) {
                // Because names are trimmed, " id" and "id" count as the same name in the
                // duplicate check. The comparison stays case-sensitive, so "Id" and "id" don't
                // clash.
                String name = StringUtils.trimToNull(var.getName());
                if (name == null) {
                    ctx.addMessage(
                            Severity.ERROR,
                            "wf.validate.readPropertyTask.missingMappingName",
                            new Object[0],
                            path.addProperty("variables").addIndex(pos).addProperty("name"));
                }
                // A blank name is added as null. Collections.frequency counts nulls too, so two
                // blank names each get a duplicate message besides the missing-name one.
                pairNamePosList.add(new Pair<>(name, pos));
                pos++;
            }

            // check if list of checked entries contains any name multiple times
            final List<String> nameList = pairNamePosList.stream().map(Pair::_1).collect(Collectors.toList());
            // Every occurrence of a repeated name is reported, not just the later ones. Example:
            // names a, b, a give pairs (a,0), (b,1), (a,2). Both a entries match; their messages
            // carry the 1-based positions 1 and 3, while the paths use indexes 0 and 2.
            pairNamePosList.stream()
                    .filter(pair -> Collections.frequency(nameList, pair._1()) > 1)
                    .collect(Collectors.toList())
                    .forEach(pair ->
                            ctx.addMessage(
                                    Severity.ERROR,
                                    "wf.validate.readPropertyTask.duplication_found",
                                    new Object[] {pair._1(), pair._2() + 1},
                                    path.addProperty("variables").addIndex(pair._2()).addProperty("name")
                            )
                    );
        }

    }

    public static class ReadPropertyFileInstance implements IEwfTaskExecutable {

        private final String sourceFile;
        private final String encoding;
        private final IEwfTaskExecutionContext taskContext;
        private final int maxLines;
        private final VariableMapping[] variables;

        /**
         * Creates an instance of a task getting properties entries from the file and putting them to the task context.
         * @param context execution context of the task
         * @param readPropertyConfig configuration with the variable mappings
         * @param taskConfig task configuration with the source file, encoding and line limit
         */
        public ReadPropertyFileInstance(IEwfTaskExecutionContext context, ReadPropertyFile readPropertyConfig, EwfReadFileVariablesTask taskConfig) {
            this.taskContext = context;
            this.maxLines = taskConfig.getMaxLines();
            // Source file and encoding expressions are evaluated once here, so the run uses the
            // values that were current when the instance was made.
            this.sourceFile = context.evaluateEwfSemiExpressionToString(taskConfig.getSourceFile(), false);
            this.encoding = context.evaluateEwfSemiExpressionToString(taskConfig.getEncoding(), false);
            this.variables = readPropertyConfig.getVariables();
        }

        @Override
        public TaskResult run() throws Exception {
            // Created outside the try so the finally block can close it on every return path,
            // including the error ones.
            CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
            try {
                ReadFileTaskProperties props = new ReadFileTaskProperties(logger, maxLines);

                logger.info("Reading Property File Task is running...");

                final IResource srcFile = FileOperationUtils.resolvePathToContext(sourceFile, taskContext);

                // Both checks throw into the catch below, which turns them into an RC_TASK_ERROR
                // result carrying the exception message.
                if (!srcFile.exists()) {
                    throw new IOException("The source file " + sourceFile + " does not exist.");
                }

                if (srcFile.isDirectory()) {
                    throw new IOException("The source file " + sourceFile + " cannot be a directory.");
                }

                String message_parsing = "Parsing file " + sourceFile + " is in progress...";
                logger.info(message_parsing);

                // An unknown or null encoding makes Charset.forName throw, which also ends in the
                // catch. Both streams are closed before any key is inspected.
                try (InputStream is = srcFile.getInputStream();
                        Reader reader = new InputStreamReader(is, Charset.forName(encoding))) {
                    props.load(reader);
                }

                String message_finished = "Parsing file " + sourceFile + " finished with " + props.size() + " keys";
                logger.info(message_finished);

                // Checked before any mapping is applied, so a file with a repeated key sets no
                // variables except ERROR_CODE.
                if (props.hasDuplicates()) {
                    String message_duplicates = "Properties file has duplicates.";
                    logger.fatal(message_duplicates);
                    taskContext.setTaskVariable(ERROR_CODE, VarValue.ofInteger(RC_DUPL_DATA));
                    return new TaskResult(new EwfRuntimeException(message_duplicates));
                }

                for (VariableMapping var : variables) {
                    // Key lookup is exact and case-sensitive, as in Properties. A missing key or
                    // an unparseable value is only logged, and the loop goes on with the next
                    // mapping.
                    if (props.containsKey(var.getName())) {
                        final RuntimeDataType dataType = var.getType().toRuntimeType();
                        final DataFormatParameters dataFormatParameters = var.getDataFormatParameters();
                        final String value = props.getProperty(var.getName());
                        final IParseStrategy parseStrategy = DataFormatParametersUtils.getParseStrategy(dataType, dataFormatParameters, false);
                        final Object parsedValue = parseStrategy.parse(value);

                        // A null from the parse strategy is treated as a failed conversion, and
                        // the variable is left unset rather than stored as null.
                        if (parsedValue != null) {
                            taskContext.setTaskVariable(var.getName(), new VarValue(dataType, parsedValue));
                            logger.info("Variable with key " + var.getName() + " was added to task variables.");
                        } else {
                            logger.warn("Variable with key " + var.getName() + " cannot be parsed from data type " + DataTypeEnum.STRING.toString() + " to " + var.getType().toEnum().toString());
                        }
                    } else {
                        logger.warn("Property with key " + var.getName() + " doesn't exist.");
                    }
                }
                logger.info("Read Property File task finished successfully.");
                return TaskResult.OK_RESULT;

            } catch (Exception e) {
                // Exceptions without a message still give a readable task error.
                String message_error = e.getMessage() == null ? "Task finished with error." : e.getMessage();
                taskContext.setTaskVariable(ERROR_CODE, VarValue.ofInteger(RC_TASK_ERROR));
                return new TaskResult(new EwfRuntimeException(message_error));
            } finally {
                logger.close();
            }
        }
    }

    /**
     * Variable mapping for a property file.
     * The name of the variable will be the key of the property entry. The variable type may be specified such that the value of the property is casted to the type.
     */
    @DisplayExpression("${name}:${type}")
    public static class VariableMapping {
        private String name;
        private DataType type;
        private DataFormatParameters dataFormatParameters;

        {
            // Each mapping starts with the default reading parameters, so getDataFormatParameters
            // is non-null unless the setter is given null.
            dataFormatParameters = DataFormatParameters.createDefaultReadingDFP();
        }

        /**
         * @return The variable name, used as the key of the entry in the property file and name of the variable in a process
         */
        @Required
        @DisplayPriority(priority=1)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return data type of the value of the process variable
         */
        @Required
        @DisplayPriority(priority=2)
        public DataType getType() {
            return type;
        }

        public void setType(DataType type) {
            this.type = type;
        }

        /**
         * Data formatting parameters for reading values of the mapped variable.
         */
        public DataFormatParameters getDataFormatParameters() {
            return dataFormatParameters;
        }

        public void setDataFormatParameters(DataFormatParameters dataFormatParameters) {
            this.dataFormatParameters = dataFormatParameters;
        }
    }

    /**
     * Properties subclass that watches its own inserts: Properties.load stores each parsed line
     * through put, so the overridden put sees every entry in file order.
     */
    public static class ReadFileTaskProperties extends Properties {

        private boolean hasDuplicates = false;
        private final CombinedLogger logger;
        private final int maxLines;
        private boolean exceeded = false;

        public ReadFileTaskProperties(CombinedLogger logger, int maxLines) {
            super();
            this.logger = logger;
            this.maxLines = maxLines;
        }

        public boolean hasDuplicates() {
            return hasDuplicates;
        }

        public void setHasDuplicates(boolean hasDuplicates) {
            this.hasDuplicates = hasDuplicates;
        }

        public boolean isExceeded() {
            return exceeded;
        }

        public void setExceeded(boolean exceeded) {
            this.exceeded = exceeded;
        }

        @Override
        public synchronized Object put(Object key, Object value) {
            // A key that already has a value means the file repeats it. The later value still
            // replaces the earlier one.
            if (this.get(key) != null) {
                hasDuplicates = true;
            }
            // Fires only once, when the map already holds maxLines entries before this insert.
            // Example with maxLines 3: the fourth put sees size 3 > 2, logs, and sets exceeded,
            // and later puts stay silent. The entry is stored regardless.
            if (this.size()>(maxLines-1) && !this.isExceeded()) {
                logger.warn("Maximum of lines was exceeded. The property file should have " + maxLines + " lines/props or less.");
                exceeded = true;
            }
            return super.put(key, value);
        }
    }

}
