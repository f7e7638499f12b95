// Stand-in for the host platform's relational layer SQL exception (thrown by the small working relational layer over JDBC).
package com.garnolor.xstandalone.commons.sql;

public class RdmSqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RdmSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
