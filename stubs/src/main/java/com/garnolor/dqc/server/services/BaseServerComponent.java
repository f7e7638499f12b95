// Stand-in for the host platform's server component: the configuration bean of a component, which makes its running instance.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

public abstract class BaseServerComponent {
    private static final String[] NONE = new String[0];

    /** Creates the running instance from this configuration. */
    public abstract IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException;

    /** Capabilities this component gives to others. */
    public String[] providedCapabilities() {
        return NONE;
    }

    /** Capabilities that must be present for this component to start. */
    public String[] requiredCapabilities() {
        return NONE;
    }

    /** Capabilities used when present. */
    public String[] optionalCapabilities() {
        return NONE;
    }
}
