// Stand-in for the host platform's command-line error: an unknown or malformed option.
package com.garnolor.dqc.commons.getopt;

public class GetoptException extends Exception {
    private static final long serialVersionUID = 1L;

    public GetoptException(String message) {
        super(message);
    }

    public GetoptException(String message, Throwable cause) {
        super(message, cause);
    }
}
