// Stand-in for the host platform's logging configuration: the only logger it makes writes to standard output.
package com.garnolor.dqc.commons.logging.config;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;

public class LoggingConfigImpl {

    public ILogger createLogger() {
        return new StdOutLogger();
    }
}
