// Stand-in for the host platform's logger interface: levelled messages and named sub-loggers.
package com.garnolor.dqc.commons.logging.loggers;

public interface ILogger {

    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void fatal(String msg);

    void fatal(String msg, Throwable t);

    String getName();

    /** A logger for a part of the work; its name is this logger's name, a dot and the given name. */
    ILogger createSubLogger(String name);
}
