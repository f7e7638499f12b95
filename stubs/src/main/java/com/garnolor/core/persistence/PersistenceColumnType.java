// Stand-in for the host platform's persistence column types: the value kinds a persisted table can hold.
package com.garnolor.core.persistence;

/** Values are read as: LONG_INTEGER Long, STRING String, DATETIME java.util.Date (a Timestamp), CLOB String. */
public enum PersistenceColumnType {
    LONG_INTEGER,
    STRING,
    DATETIME,
    CLOB
}
