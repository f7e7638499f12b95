/*
 * Sends every log call to an optional standard logger and to a file logger, skipping the standard
 * one when it is null. The file logger is used without a null check, so it must be present.
 * Sub-loggers are cached by name and built from matching sub-loggers of both parts, and close only
 * closes the file logger.
 */
package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *	Logger that logs to a standard logger and a file logger at the same time.
 */
public class CombinedLogger implements ILogger, AutoCloseable {

	private ILogger standardLogger;
	private FileLogger fileLogger;
	//sub loggers by name
	protected Map<String, ILogger> children = new WeakHashMap<>();


	public CombinedLogger(ILogger standardLogger, FileLogger fileLogger) {
		this.standardLogger = standardLogger;
		this.fileLogger= fileLogger;
	}


	@Override
	public void debug(String msg) {
		if(standardLogger!=null)
			standardLogger.debug(msg);
		fileLogger.debug(msg);
	}

	@Override
	public void debug(String msg, Throwable t) {
		if(standardLogger!=null)
			standardLogger.debug(msg, t);
		fileLogger.debug(msg, t);
	}

	@Override
	public void info(String msg) {
		if(standardLogger!=null)
			standardLogger.info(msg);
		fileLogger.info(msg);
	}

	@Override
	public void info(String msg, Throwable t) {
		if(standardLogger!=null)
			standardLogger.info(msg, t);
		fileLogger.info(msg, t);
	}

	@Override
	public void warn(String msg) {
		if(standardLogger!=null)
			standardLogger.warn(msg);
		fileLogger.warn(msg);

	}

	@Override
	public void warn(String msg, Throwable t) {
		if(standardLogger!=null)
			standardLogger.warn(msg, t);
		fileLogger.warn(msg, t);
	}


	@Override
	public void fatal(String msg, Throwable t) {
		if(standardLogger!=null)
			standardLogger.fatal(msg, t);
		fileLogger.fatal(msg, t);
	}

	@Override
	public void fatal(String msg) {
		if(standardLogger!=null)
			standardLogger.fatal(msg);
		fileLogger.fatal(msg);
	}

	@Override
	public String getName() {
		StringBuilder name = new StringBuilder("Combined logger, contains: ");
		if(standardLogger!=null)
			name.append(standardLogger.getName()).append(", ");
		name.append(fileLogger.getName());
		return name.toString();
	}

	@Override
	public ILogger createSubLogger(String name) {
		// A repeated name returns the cached child; the WeakHashMap holds keys weakly, so an entry
		// can disappear once the name string is no longer referenced elsewhere.
		if(children.containsKey(name))
			return children.get(name);

		// The cast requires the file logger's sub-logger to be a FileLogger; a null standard
		// logger stays null in the child, so the child logs only to file.
		CombinedLogger logger = new CombinedLogger(standardLogger == null ? null : standardLogger.createSubLogger(name), (FileLogger) fileLogger.createSubLogger(name));
		children.put(name, logger);
		return logger;
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<ILogger> getChildren(){
		return children.values();
	}

	@Override
	public void close() {
		// The standard logger is left open, since this logger does not manage its lifetime.
		fileLogger.close();

	}

}
