// Stand-in for the host platform's configuration exception: a configuration file is missing or unreadable.
package com.garnolor.core.sql.common;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
