// Stand-in for the host platform's file path error: a path that cannot be resolved to a local file.
package com.garnolor.dqc.resources.local;

public class PathException extends Exception {

    private static final long serialVersionUID = 1L;

    public PathException(String message) {
        super(message);
    }

    public PathException(String message, Throwable cause) {
        super(message, cause);
    }
}
