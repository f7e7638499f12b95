// Stand-in for the host platform's server configuration error: a component cannot be set up or started.
package com.garnolor.dqc.server.config;

public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
