/*
 * Wraps a logger and drops messages from sub-loggers nested deeper than a maximum level. The root
 * has level 0, and each createSubLogger adds one. Every logger in a tree shares one mutable level
 * holder, so setMaxLevel on any of them changes filtering for all. With the default of 2, the
 * root, child and grandchild log but a great-grandchild does not, and -1 removes the limit.
 */
package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class EwfLeveledLogger implements ILogger {

	/**
	 * By default log to level 2.
	 */
	public static final int DEFAULT_MAX_LEVEL = 2;


	private final ILogger logger;
	private final int currentLevel;
	private final String name;
	/**
	 * Shared by reference with every sub-logger created from this one.
	 */
	private EwfLevelInteger maxLevel;

	protected Map<String, ILogger> children = new WeakHashMap<>();


	public EwfLeveledLogger(ILogger logger, int maxLevel) {
		this.logger = logger;
		currentLevel = 0;
		this.maxLevel = new EwfLevelInteger(maxLevel);
		if (logger == null) {
			name = "nullLogger";
		} else {
			name = logger.getName();
		}
	}

	private EwfLeveledLogger(ILogger logger, String name, int currentLevel, EwfLevelInteger maxLevel) {
		this.logger = logger;
		this.currentLevel = currentLevel;
		this.maxLevel = maxLevel;
		this.name = name;
	}

	/**
	 * A null wrapped logger makes every call a no-op; otherwise logging is allowed when the limit
	 * is -1 or this depth does not exceed it.
	 */
	private boolean canLog() {
		int level = maxLevel.getLevel();
		return logger != null && (level == -1 || currentLevel <= level);
	}

	@Override
	public void debug(String msg) {
		if (canLog()) {
			logger.debug(msg);
		}
	}

	@Override
	public void debug(String msg, Throwable t) {
		if (canLog()) {
			logger.debug(msg, t);
		}
	}

	@Override
	public void info(String msg) {
		if (canLog()) {
			logger.info(msg);
		}
	}

	@Override
	public void info(String msg, Throwable t) {
		if (canLog()) {
			logger.info(msg, t);
		}
	}

	@Override
	public void warn(String msg) {
		if (canLog()) {
			logger.warn(msg);
		}
	}

	@Override
	public void warn(String msg, Throwable t) {
		if (canLog()) {
			logger.warn(msg, t);
		}
	}


	@Override
	public void fatal(String msg, Throwable t) {
		if (canLog()) {
			logger.fatal(msg, t);
		}
	}

	@Override
	public void fatal(String msg) {
		if (canLog()) {
			logger.fatal(msg);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * A null wrapped logger gives a null child logger, so the whole subtree stays silent; the
	 * child shares this logger's level holder.
	 */
	@Override
	public ILogger createSubLogger(String name) {
		if (children.containsKey(name)) {
			return children.get(name);
		}
		ILogger subLogger = null;
		if (logger != null) {
			subLogger = logger.createSubLogger(name);
		}
		return new EwfLeveledLogger(subLogger, name, currentLevel + 1, maxLevel);
	}

	public Collection<ILogger> getChildren() {
		return children.values();
	}

	public void setMaxLevel(int level) {
		maxLevel.setLevel(level);
	}


	private static class EwfLevelInteger {

		private int level;

		public EwfLevelInteger(int level) {
			ensureCorrectValue(level);
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			ensureCorrectValue(level);
			this.level = level;
		}

		/**
		 * Only values below -1 are rejected, so 0 lets just the root log.
		 */
		private void ensureCorrectValue(int level) {
			if (level < -1) {
				throw new IllegalArgumentException(new StringBuilder("Invalid max level of logger: ").append(level).toString());
			}
		}

	}

}
