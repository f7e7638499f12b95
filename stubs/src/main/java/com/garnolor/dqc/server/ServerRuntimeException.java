// Stand-in for the host platform's server runtime failure: unchecked exception of the server's services.
package com.garnolor.dqc.server;

public class ServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServerRuntimeException(String message) {
        super(message);
    }

    public ServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
