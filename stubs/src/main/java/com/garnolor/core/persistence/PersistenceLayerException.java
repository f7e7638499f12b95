// Stand-in for the host platform's persistence layer exception: a database operation of the persistence layer failed.
package com.garnolor.core.persistence;

public class PersistenceLayerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceLayerException(String message) {
        super(message);
    }

    public PersistenceLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
