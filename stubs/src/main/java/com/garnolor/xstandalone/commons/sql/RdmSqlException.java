// Stand-in for the host platform's relational layer SQL exception (compile-only: reached only by the refused workflow server component).
package com.garnolor.xstandalone.commons.sql;

public class RdmSqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RdmSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
