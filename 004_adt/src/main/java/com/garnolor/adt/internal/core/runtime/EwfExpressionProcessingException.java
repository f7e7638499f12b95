package com.garnolor.adt.internal.core.runtime;

/**
 * Exception for EWF expression processing
 */
public class EwfExpressionProcessingException extends EwfRuntimeException {
    /** Serial version UID */
    private static final long serialVersionUID = 1934089762819664853L;

    /**
     * Creates new instance
     * @param reason reason
     */
    public EwfExpressionProcessingException(String reason) {
        // Only a message is carried; the exception is checked because it inherits from Exception
        // through EwfRuntimeException.
        super(reason);
    }
}
