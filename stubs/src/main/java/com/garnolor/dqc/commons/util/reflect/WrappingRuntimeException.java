// Stand-in for the host platform's unchecked wrapper: carries a checked exception as its cause.
package com.garnolor.dqc.commons.util.reflect;

public class WrappingRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WrappingRuntimeException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public WrappingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
