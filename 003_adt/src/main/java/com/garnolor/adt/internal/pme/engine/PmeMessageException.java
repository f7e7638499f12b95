/*
 * Defines a PME exception that carries a server-error flag with its message; the one-argument
 * constructor sets the flag to true, and the others take it explicitly, optionally with a cause.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.PmeException;

public class PmeMessageException extends PmeException {

    private final boolean serverError;

    public PmeMessageException(String message) {
        this(message, true);
    }

    public PmeMessageException(String message, boolean serverError) {
        super(message);
        this.serverError = serverError;
    }

    public PmeMessageException(String message, boolean serverError, Throwable cause) {
        super(message, cause);
        this.serverError = serverError;
    }

    public boolean isServerError() {
        return serverError;
    }
}
