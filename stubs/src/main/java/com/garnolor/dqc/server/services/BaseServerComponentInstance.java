// Stand-in for the host platform's running server component: keeps its configuration bean and logger.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.IServerComponentInstance;

public abstract class BaseServerComponentInstance implements IServerComponentInstance {
    private final BaseServerComponent config;
    private final ILogger logger;

    protected BaseServerComponentInstance(BaseServerComponent config, ILogger logger) {
        this.config = config;
        this.logger = logger;
    }

    public ILogger getLogger() {
        return logger;
    }

    @Override
    public abstract void start() throws Exception;

    @Override
    public abstract void stop() throws Exception;

    @Override
    public String[] getProvidedCapabilities() {
        return config.providedCapabilities();
    }

    @Override
    public String[] getRequiredCapabilities() {
        return config.requiredCapabilities();
    }

    @Override
    public String[] getOptionalCapabilities() {
        return config.optionalCapabilities();
    }
}
