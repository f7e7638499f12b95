// Stand-in for the host platform's resource path error: a path that cannot be turned into a resource.
package com.garnolor.dqc.resources;

public class ResourcePathException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourcePathException(String message) {
        super(message);
    }

    public ResourcePathException(String message, Throwable cause) {
        super(message, cause);
    }
}
