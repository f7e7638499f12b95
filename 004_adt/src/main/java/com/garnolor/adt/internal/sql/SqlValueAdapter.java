package com.garnolor.adt.internal.sql;

import java.sql.Date;

public class SqlValueAdapter {

    /**
     * Some JDBC drivers returns special types (e.g., org.sqlite JDBC driver returns
     * org.sqlite.Date). This method adapts these values to regular Java types.
     *
     * @param value unadapted value, e.g., result of rs.getObject(1)
     * @return value that can be handled directly in Work Flow
     */
    public static Object adapt(Object value) {
        // java.sql.Timestamp and driver-specific subclasses of java.sql.Date also match and are
        // flattened to java.util.Date; other values pass through.
        if (value instanceof Date) {
            return new java.util.Date(((Date) value).getTime());
        }
        return value;
    }
}
