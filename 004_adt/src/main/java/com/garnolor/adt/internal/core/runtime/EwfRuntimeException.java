package com.garnolor.adt.internal.core.runtime;

/**
 * Exception for EWF runtime
 */
public class EwfRuntimeException extends Exception {
    /** Serial version UID */
    private static final long serialVersionUID = 7178384338002734294L;

    /**
     * Creates new instance
     * @param reason reason
     */
    public EwfRuntimeException(String reason) {
        // Base of the checked EWF runtime exceptions; only a message is carried, with no cause.
        super(reason);
    }
}
