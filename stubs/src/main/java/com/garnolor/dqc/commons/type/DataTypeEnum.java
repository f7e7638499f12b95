// Stand-in for the host platform's data type enumeration: the value types of variables and expressions.
package com.garnolor.dqc.commons.type;

import java.util.Locale;

/**
 * Value types. {@link #ANY} stands for "any type" (e.g. an annotation default meaning no type check).
 */
public enum DataTypeEnum {
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    BOOLEAN,
    DATETIME,
    DAY,
    ANY;

    /**
     * Parses a type name, ignoring case.
     *
     * @return the type, or null for null or an unknown name
     */
    public static DataTypeEnum parse(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.trim().toUpperCase(Locale.ROOT);
        for (DataTypeEnum t : values()) {
            if (t.name().equals(upper)) {
                return t;
            }
        }
        return null;
    }
}
