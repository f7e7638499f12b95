/*
 * Logging helpers: US-format date prefixes, elapsed-time messages, workflow log names built as
 * "workflowId_instanceId", and creation of a task's combined logger.
 */
package com.garnolor.adt.tools;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.DateUtil;

import java.util.Date;

public class EwfLogTools {

	public static final String DEFAULT_TASK_LOG_NAME = "task.log";
	public static final String DEFAULT_JOB_LOG_NAME = "job.log";

	public static StringBuilder composeDateMark() {
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtil.formatUsDate(new Date()));
		return sb;
	}

	public static String prefixWithDate(String message) {
		StringBuilder sb = composeDateMark();
		if (message != null) {
			sb.append(" ").append(message);
		}
		return sb.toString();
	}

	/**
	 * The date mark is inserted without a separating space, unlike the String overload, which adds
	 * one.
	 */
	public static void prefixWithDate(StringBuilder sb) {
		sb.insert(0, composeDateMark());
	}

	public static void prefixWithDate(StringBuffer sb) {
		sb.insert(0, composeDateMark());
	}

	public static String makeTimeSpentMsg(TimeCounter tc) {
		return "Time spent: " + tc.calculateSecondDifference() + " s";
	}

	public static String createWorkflowLogName(String workflowId, String instanceId) {
		return workflowId + "_" + instanceId;
	}

	/**
	 * The standard logger, if present, gets a sub-logger named after the task id, and the file
	 * logger writes task.log in the task's resource location.
	 */
	public static CombinedLogger createCombinedLoggers(IEwfTaskExecutionContext context) {
		ILogger standardLogger = context.getExecutionContext().getLogger();
		if(standardLogger != null)
			standardLogger = standardLogger.createSubLogger(context.getTaskId());
		FileLogger fileLogger = new FileLogger(context.resolveResourceFile(EwfLogTools.DEFAULT_TASK_LOG_NAME));
		return new CombinedLogger(standardLogger, fileLogger);
	}

}
