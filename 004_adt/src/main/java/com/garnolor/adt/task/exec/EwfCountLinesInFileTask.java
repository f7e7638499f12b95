/*
 * Counts the records of a text file and stores the total, data and ignored counts as task
 * variables. The outer class holds the user's settings, mostly as strings that may be workflow
 * expressions. createInstance passes them to a nested instance whose constructor evaluates them
 * once into typed fields. Its run method resolves the file and reads it through a CSV line
 * provider built from the unescaped separator and qualifier settings. The loop counts records,
 * long records and records matching the ignore pattern, and the data count is then derived by
 * subtraction. The logger, stream and provider are closed in a finally block whether the read
 * succeeds or fails.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Range;
import com.garnolor.dqc.commons.annotations.Regex;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.annotations.StringWithEscapes;
import com.garnolor.dqc.commons.annotations.TextHeight;
import com.garnolor.dqc.commons.annotations.ValueList;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringEscapes;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ILineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.resources.IResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Counts the number of lines in a file skipping lines that match the given pattern. The task uses {@link CSVLineProvider}
 * to be able to process multiline records.
 * The number of data records is computed like this: {num of all file lines} - {num of ignored lines} - {num of header lines} - {num of footer lines}
 */
@WorkflowTask(largeIcon = "icons/CountLinesInFile.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfCountLinesInFileTask")
public class EwfCountLinesInFileTask implements IEwfTaskExecutableConfig {

	/**
	 * Only the first 100 long lines get a warning each; later ones are still counted and reported
	 * in the final total.
	 */
	private static final int LONG_LINE_COUNT_DISPLAY_LIMIT = 100;

	/**
	 * Kept in escaped form, as the user types it; unescapeValue turns it into the real separator
	 * just before the provider is built.
	 */
	private static final String DEFAULT_LINE_SEPARATOR = "\\n";
	/**
	 * 64 * 1024 = 65536, used when the lineMaxReadLength expression gives no integer.
	 */
	private static final int DEFAULT_LINE_MAX_READ_LENGTH = 64 * 1024;
	private static final int DEFAULT_NUMBER_OF_LINES_IN_HEADER = 0;
	private static final int DEFAULT_NUMBER_OF_LINES_IN_FOOTER = 0;
	private static final int DEFAULT_PROGRESS_INTERVAL = 100000;
	/** a unique value to represent there is no progress interval */
	private static final int NO_INT_VALUE = -1;

	private String sourceFile;
	private String encoding;
    private String lineSeparator = DEFAULT_LINE_SEPARATOR;
    private String stringQualifier;
    private String stringQualifierEscape;

	private String ignoredRowRegEx;
	/**
	 * Counts are held as strings because they may be workflow expressions; they become ints only
	 * in the instance constructor.
	 */
	private String numberOfLinesInHeader = String.valueOf(DEFAULT_NUMBER_OF_LINES_IN_HEADER);
	private String numberOfLinesInFooter = String.valueOf(DEFAULT_NUMBER_OF_LINES_IN_FOOTER);
	private String lineMaxReadLength = String.valueOf(DEFAULT_LINE_MAX_READ_LENGTH);
	private String progressInterval = String.valueOf(DEFAULT_PROGRESS_INTERVAL);
	/**
	 * Defaults to true, so a record over lineMaxReadLength stops the task unless the user turns
	 * this off.
	 */
	private boolean failOnLongLine = true;

	@FileName(existing = true, extension = "csv,txt")
    @DisplayPriority(priority = 2)
	@WorkflowExpression(semiExpression = true)
	@Required
	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Required
    @ValueList(source = "com.garnolor.dqc.commons.util.StringUtil.getAvailableCharsets", validateMethod = "com.garnolor.dqc.commons.util.StringUtil.isCharsetAvailable", caseInsensitive = true)
    @DisplayPriority(priority = 3)
    @WorkflowExpression(semiExpression = true)
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

    /**
     * Separator of input file records.
     */
    @Required
    @DisplayPriority(priority = 5)
    @StringWithEscapes
    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    /**
     * Qualifier for literal values in input files. When reading, all strings enclosed in specified character will be treated as literal values, even if they contain the field delimiter, line separator or other reserved characters.
     */
    @DisplayPriority(priority = 6)
    @StringWithEscapes
    public String getStringQualifier() {
        return stringQualifier;
    }

    public void setStringQualifier(String stringQualifier) {
        this.stringQualifier = stringQualifier;
    }

    /**
     * Escape sequence for characters of literal values in input files. To be able to include the sequence (or just "escape" for the backslash) inside the literal value, use 2x sequence, e.g. "\\".
     */
    @DisplayPriority(priority = 7)
    @StringWithEscapes
    public String getStringQualifierEscape() {
        return stringQualifierEscape;
    }

    public void setStringQualifierEscape(String stringQualifierEscape) {
        this.stringQualifierEscape = stringQualifierEscape;
    }

	/**
	 * Regular expression of lines to be ignored.
	 */
    @DisplayPriority(priority = 10)
    @Regex(forcePartialMatch = "false", forceIgnoreCase = "false")
	public String getIgnoredRowRegEx() {
		return ignoredRowRegEx;
	}

	public void setIgnoredRowRegEx(String ignoredRowRegEx) {
		this.ignoredRowRegEx = ignoredRowRegEx;
	}

	/**
	 * Number of lines in the header (optional).
	 */
	@Required
	@DisplayPriority(priority = 11)
	@WorkflowExpression(returnType = DataTypeEnum.INTEGER)
	@TextHeight(1)
    @Range(lowerBound = 0)
	public String getNumberOfLinesInHeader() {
		return numberOfLinesInHeader;
	}

	public void setNumberOfLinesInHeader(String numberOfLinesInHeader) {
		this.numberOfLinesInHeader = numberOfLinesInHeader;
	}

	/**
	 * Number of lines in the footer (optional).
	 */
	@Required
	@DisplayPriority(priority = 12)
	@WorkflowExpression(returnType = DataTypeEnum.INTEGER)
    @Range(lowerBound = 0)
	public String getNumberOfLinesInFooter() {
		return numberOfLinesInFooter;
	}

	public void setNumberOfLinesInFooter(String numberOfLinesInFooter) {
		this.numberOfLinesInFooter = numberOfLinesInFooter;
	}

    /**
     * Maximum count of characters to read. Adjust this only if you are processing very long lines.
     */
    @Required
    @DisplayPriority(priority = 8)
    @WorkflowExpression(returnType = DataTypeEnum.INTEGER)
    @Range(lowerBound = 0)
    public String getLineMaxReadLength() {
        return lineMaxReadLength;
    }

    public void setLineMaxReadLength(String lineMaxReadLength) {
        this.lineMaxReadLength = lineMaxReadLength;
    }

    /**
     * If enabled, the task will fail with an error when lines are too long.
     */
    @DisplayPriority(priority = 9)
    public boolean getFailOnLongLine() {
        return failOnLongLine;
    }

    public void setFailOnLongLine(boolean failOnLongLine) {
        this.failOnLongLine = failOnLongLine;
    }

	/**
	 * Progress interval. By default, reading progress is recorded every 100,000 lines at INFO log level
	 * and every 1,000 lines at DEBUG level.
	 */
    @DisplayPriority(priority = 14)
	@WorkflowExpression(returnType = DataTypeEnum.INTEGER)
	@Range(lowerBound = 1)
	public String getProgressInterval() {
		return progressInterval;
	}

	public void setProgressInterval(String progressInterval) {
		this.progressInterval = progressInterval;
	}

	/**
	 * Performs no checks of its own.
	 */
	@Override
	public void validate(IValidationContext ctx, PathContext path) {
	}

	/**
	 * Each call builds a fresh instance, which evaluates all expressions against the given context
	 * at that moment.
	 */
	@Override
	public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext context) {
		return new EwfCountLinesInFileTaskInstance(context, this);
	}

	/**
	 * Holds the resolved settings for one run; it reads the configuration's fields directly, so
	 * changes to the configuration after creation do not reach it.
	 */
	private static class EwfCountLinesInFileTaskInstance implements IEwfTaskExecutable {
		/** special task variable names */
		private static final String TOTAL_LINE_COUNT = "TOTAL_LINE_COUNT";
		private static final String DATA_LINE_COUNT = "DATA_LINE_COUNT";
		private static final String IGNORED_LINE_COUNT = "IGNORED_LINE_COUNT";

		private final IEwfTaskExecutionContext taskContext;

		private String sourceFile;
		private String encoding;
        private String lineSeparator;
        private String stringQualifier;
        private String stringQualifierEscape;

		private String ignoredRowRegEx;
		private int numberOfLinesInHeader;
		private int numberOfLinesInFooter;
		private int lineMaxReadLength;
		private int progressInterval;
		private boolean failOnLongLine;

       /**
        * sourceFile and encoding are semi-expressions resolved to strings, and the four counts are
        * full expressions reduced to ints with a default. The separator, qualifier, escape and
        * regex are copied unchanged; the first three are unescaped later in createLineProvider.
        */
       public EwfCountLinesInFileTaskInstance(IEwfTaskExecutionContext context, EwfCountLinesInFileTask config) {
			this.taskContext = context;

			this.sourceFile = context.evaluateEwfSemiExpressionToString(config.sourceFile, false);
			this.encoding = context.evaluateEwfSemiExpressionToString(config.encoding, false);
            this.lineSeparator = config.lineSeparator;
            this.stringQualifier = config.stringQualifier;
            this.stringQualifierEscape = config.stringQualifierEscape;
			this.ignoredRowRegEx = config.ignoredRowRegEx;
			this.numberOfLinesInHeader = context.evaluateExpression(config.numberOfLinesInHeader)
					.getIntValue(DEFAULT_NUMBER_OF_LINES_IN_HEADER);
			this.numberOfLinesInFooter = context.evaluateExpression(config.numberOfLinesInFooter)
					.getIntValue(DEFAULT_NUMBER_OF_LINES_IN_FOOTER);
            this.lineMaxReadLength = context.evaluateExpression(config.lineMaxReadLength)
                    .getIntValue(DEFAULT_LINE_MAX_READ_LENGTH);
            this.progressInterval = context.evaluateExpression(config.progressInterval)
                    .getIntValue(NO_INT_VALUE);
            this.failOnLongLine = config.failOnLongLine;
        }

		@Override
		public TaskResult run() throws Exception {
		    // The logger is created before the try block but closed in its finally, so it is
		    // released even if the file checks below throw.
		    CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
			final TimeCounter tc = new TimeCounter();

			logger.info("Starting...");

			// The path is resolved against the task context, then rejected if it is missing or a
			// directory, before any stream is opened.
			IResource srcFile = FileOperationUtils.resolvePathToContext(this.sourceFile, taskContext);
			if (!srcFile.exists()) {
				throw new IOException("The source file " + this.sourceFile + " does not exist.");
			}
            if (srcFile.isDirectory()) {
                throw new IOException("The source file " + this.sourceFile + " cannot be a directory.");
            }

            long totalLineCount = 0;
            long dataLineCount = 0;
            long ignoredLineCount = 0;
            long longLineCount = 0;

			InputStream is = null;

			ILineProvider lineProvider = null;
            // Compiled once, outside the loop; with no regex set, no line is ever counted as
            // ignored.
            Pattern pattern = this.ignoredRowRegEx == null ? null : Pattern.compile(this.ignoredRowRegEx);

			try {
				lineProvider = createLineProvider();
				is = new BufferedInputStream(srcFile.getInputStream());
				// The provider reads from the buffered stream in the configured encoding.
				lineProvider.open(is, this.encoding, false);

                ParsedLine line = null;
                // Each readLine call returns one record, which may span several physical lines
                // when a qualified value contains the separator, so totalLineCount counts records.
                while ((line = lineProvider.readLine()) != null) {
                    totalLineCount++;

                    // With the default interval of 100000, record 100000 is logged at INFO and
                    // record 1000 at DEBUG. Because of the else, a record that triggers the INFO
                    // message gets no DEBUG message.
                    if (this.progressInterval != NO_INT_VALUE && totalLineCount % progressInterval == 0) {
                        logger.info("Reading line: " + totalLineCount);
                    } else if (totalLineCount % 1000 == 0) {
                        logger.debug("Reading line: " + totalLineCount);
                    }

                    // status 4 marks a line that exceeded the maximum read length
                    if (line.getStatus() == 4) {
                        // the line is too long
                        longLineCount++;
                        // prepare the warning message
                        final String message = "Long line: " + totalLineCount;
                        // log the message only if it is in the limit
                        if (longLineCount <= LONG_LINE_COUNT_DISPLAY_LIMIT) {
                            // The message is built before the limit check because it is also used
                            // for the exception below.
                            logger.warn(message);
                        }
                        // fail if needed
                        if (this.failOnLongLine) {
                            // Thrown inside the try, so the finally block still closes everything
                            // and no task variables are set.
                            throw new EwfRuntimeException(message);
                        }
                    }
                    // matches() needs the whole original record text to fit the pattern, not just
                    // a part of it. The check runs after the long-line check, so a long record
                    // that is also ignored is counted in both.
                    if (pattern != null && pattern.matcher(line.getOriginal()).matches()) {
                        // the line is ignored
                        ignoredLineCount++;
                    }
                }

                // Example: 120 records, 5 ignored, 1 header and 1 footer give 120 - 5 - 1 - 1 =
                // 113. With 2 records and a 3-line header the result is clamped to 0 instead of
                // going negative.
                dataLineCount =
                        Math.max(totalLineCount - ignoredLineCount - numberOfLinesInHeader - numberOfLinesInFooter, 0);

                taskContext.setTaskVariable(TOTAL_LINE_COUNT, VarValue.ofLong(totalLineCount));
                taskContext.setTaskVariable(DATA_LINE_COUNT, VarValue.ofLong(dataLineCount));
                taskContext.setTaskVariable(IGNORED_LINE_COUNT, VarValue.ofLong(ignoredLineCount));

                // The summary of long lines is logged only when at least one occurred.
                if (longLineCount > 0) {
                    logger.info("Number of long lines: " + longLineCount);
                }
                logger.info("Total number of lines (DATA/ALL/IGNORED) = " + dataLineCount + " / "
                        + totalLineCount + " / " + ignoredLineCount);
                logger.info("Finished! " + EwfLogTools.makeTimeSpentMsg(tc));
			} finally {
			    // The logger is closed first, then the stream, then the provider. is stays null if
			    // createLineProvider failed, and lineProvider is checked for null for the same
			    // reason.
			    logger.close();
				FsUtil.safeClose(is);
                if (lineProvider != null) {
                    lineProvider.close();
                }
			}

			// Failures are reported only by exceptions, so any run that reaches this point
			// succeeds.
			return TaskResult.OK_RESULT;
		}

        /**
         * The unescaped separator is passed to both of the provider's separator arguments.
         * lineMaxReadLength caps the characters read per record, and longer records come back with
         * status 4.
         */
        private ILineProvider createLineProvider() throws Exception {
            String lineSeparator = unescapeValue(this.lineSeparator);
            String stringQualifier = unescapeValue(this.stringQualifier);
            String stringQualifierEscape = unescapeValue(this.stringQualifierEscape);

            ILineProvider lineProvider =
                    new CSVLineProvider(lineMaxReadLength, lineSeparator, lineSeparator, stringQualifier, stringQualifierEscape);

            return lineProvider;
        }

        /**
         * Applied to all three text settings, so each reaches the provider in decoded form. An
         * EscapingException propagates out of run as a task failure.
         */
        private static String unescapeValue(String value) throws StringEscapes.EscapingException {
            return StringEscapes.unescape(StringUtil.nullify(value));
        }

    }

}
