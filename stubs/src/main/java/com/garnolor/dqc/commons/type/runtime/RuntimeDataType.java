// Stand-in for the host platform's runtime data type: a data type (or "null type") with its Java value class.
package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * One shared instance per type, so instances compare by identity. Value classes: STRING String,
 * INTEGER Integer, LONG BigInteger, FLOAT BigDecimal, BOOLEAN Boolean, DATETIME and DAY Date.
 * {@link #NULL} is the type of a null literal, or "no type requested".
 */
public final class RuntimeDataType {

    public static final RuntimeDataType NULL = new RuntimeDataType(null);

    private static final Map<DataTypeEnum, RuntimeDataType> TYPES = new EnumMap<DataTypeEnum, RuntimeDataType>(DataTypeEnum.class);

    static {
        for (DataTypeEnum t : DataTypeEnum.values()) {
            TYPES.put(t, new RuntimeDataType(t));
        }
    }

    private final DataTypeEnum type;

    private RuntimeDataType(DataTypeEnum type) {
        this.type = type;
    }

    /** Returns the runtime type of the given type; {@link #NULL} for null. */
    public static RuntimeDataType valueOf(DataTypeEnum type) {
        return type == null ? NULL : TYPES.get(type);
    }

    /** Returns the runtime type of a configured type; {@link #NULL} for null. */
    public static RuntimeDataType from(DataType type) {
        return type == null ? NULL : valueOf(type.toEnum());
    }

    /** Returns the type, null for {@link #NULL}. */
    public DataTypeEnum toEnum() {
        return type;
    }

    public boolean isNull() {
        return type == null;
    }

    public boolean isAny() {
        return type == DataTypeEnum.ANY;
    }

    public boolean isString() {
        return type == DataTypeEnum.STRING;
    }

    /** Java class of the values of this type; null for the null type. */
    public Class<?> getTypeClass() {
        if (type == null) {
            return null;
        }
        switch (type) {
            case STRING:
                return String.class;
            case INTEGER:
                return Integer.class;
            case LONG:
                return BigInteger.class;
            case FLOAT:
                return BigDecimal.class;
            case BOOLEAN:
                return Boolean.class;
            case DATETIME:
            case DAY:
                return Date.class;
            default:
                return Object.class;
        }
    }

    /** Lower-case type name ("string", "integer", ...), readable back by {@link DataTypeEnum#parse}. */
    @Override
    public String toString() {
        return type == null ? "null" : type.name().toLowerCase(Locale.ROOT);
    }
}
