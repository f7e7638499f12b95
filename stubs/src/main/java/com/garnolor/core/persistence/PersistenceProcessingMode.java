// Stand-in for the host platform's table processing mode: how a registered table is brought in line with the database.
package com.garnolor.core.persistence;

public enum PersistenceProcessingMode {
    /** Create the table when missing and add any missing columns. */
    ALTER_ALL
}
