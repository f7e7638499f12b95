package com.garnolor.adt.variables;

import com.garnolor.dqc.commons.serialize.StringSerializerFactory;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Value stored in a variable within workflow. The variable can be of one of the supported types and hold the value.
 */
public class VarValue {
    
    
    private final RuntimeDataType type;
    private final Object value;
    
    /**
     * Creates a variable value.
     * 
     * @param type type of the variable (a null type is stored as string)
     * @param value value of the variable (can be null)
     */
    public VarValue(RuntimeDataType type, Object value) {
        // A null type is stored as STRING, so getType never returns a null-type value. A null type
        // reference throws a NullPointerException here.
        this.type = type.isNull()? RuntimeDataType.valueOf(DataTypeEnum.STRING) : type;
        this.value = value;
    }
    
    /**
     * Creates a string variable value.
     * 
     * @param value string value of the variable
     */
    public VarValue(String value) {
        this.type = RuntimeDataType.valueOf(DataTypeEnum.STRING);
        this.value = value;
    }

    /**
     * @return the type
     */
    public RuntimeDataType getType() {
        return type;
    }
    
    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }
    
    /**
     * @param nullValue value returned if this variable is null
     * @return representation of this value as String; if possible, it returns a correct serialization of the value
     */
    public String getStringValue(String nullValue) {
        if (value == null) {
            return nullValue;
        }
        // String values are returned as they are; other types go through the serializer for their
        // type class, the same one fromSerialized uses to read them back.
        if (type.isString()) {
            return (String)value;
        } else {
            return StringSerializerFactory.getSerializer(type.getTypeClass()).serialize(value);
        }
    }

    
    /**
     * @param nullValue value returned if this variable cannot be converted to int
     * @return representation of this value as int; if possible, it returns an int value
     */
    public int getIntValue(int nullValue) {
        // Only Number values convert; a numeric string returns nullValue. intValue truncates a
        // fraction and wraps a value that is out of int range.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else {
            return nullValue;
        }
    }
    
    /**
     * @return serialized value with type
     */
    public String toSerialized() {
        // Format is an optional 'N' null marker, then the type name, a tab and the string value. A
        // null value writes an empty value after the tab.
        StringBuilder out = new StringBuilder();
        if (value == null) {
            out.append('N');
        }
        out.append(type.toString()).append('\t').append(getStringValue(""));
        return out.toString();
    }
    
    public static VarValue fromSerialized(String sValue) {
        if (sValue == null || sValue.isEmpty()) {
            //unsupported case, we don't know type
            return new VarValue(sValue);
        }
        int tabPos = sValue.indexOf('\t');
        // tabPos is -1 with no tab and 0 with a leading tab; in both cases there is no type to
        // read, so the whole input is kept as a string.
        if (tabPos < 1) {
            //missing tab or tab at the beginning
            return new VarValue(sValue); //assume string
        }
        String sType = sValue.substring(0, tabPos);
        boolean nullCoded = false;
        // A leading 'N' is taken as the null marker before the type is parsed. This only
        // round-trips if no type name itself starts with 'N'.
        if (sType.charAt(0) == 'N') {
            nullCoded = true;
            sType = sType.substring(1);
        }
        RuntimeDataType type = parseType(sType);
        // An unparseable type keeps the whole input, including the type prefix and tab, as a
        // string value.
        if (type.isNull()) {
            //unknown or no type - store whole value as string
            return new VarValue(sValue);
        } else if (nullCoded) {
            return new VarValue(type, null);
        }
        sValue = sValue.substring(tabPos+1);
        if (type.isString()) {
            return new VarValue(sValue);
        } else {
            Object val = StringSerializerFactory.getSerializer(type.getTypeClass()).deserialize(sValue);
            return new VarValue(type, val);
        }
    }
    
    /**
     * Two-argument form: the type and value come separately, so no null marker is needed; a null
     * sValue encodes null.
     */
    public static VarValue fromSerialized(String sType, String sValue) {
        if (sType == null) {
            return new VarValue(sValue);
        } else {
            RuntimeDataType type = parseType(sType);
            if (type.isNull()) {
                //unknown or no type - store whole value as string
                return new VarValue(sValue);
            } else if (sValue == null) {
                return new VarValue(type, null);
            }
            if (type.isString()) {
                return new VarValue(sValue);
            } else {
                Object val = StringSerializerFactory.getSerializer(type.getTypeClass()).deserialize(sValue);
                return new VarValue(type, val);
            }
        }
    }

    private static RuntimeDataType parseType(String sType) {
        return RuntimeDataType.valueOf(DataTypeEnum.parse(sType));
    }
    
    @Override
    public String toString() {
        return type.toString() + ":" + getStringValue("");
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VarValue)) {
            return false;
        }
        VarValue oth = (VarValue) obj;
        EqualsBuilder eq = new EqualsBuilder()
                .append(type, oth.type)
                .append(value, oth.value);
        return eq.isEquals();
    }

    @Override
    public int hashCode() {
        // Builder seeds must stay in step with equals, which compares both type and value.
        return new HashCodeBuilder(111, 77)
                .append(type)
                .append(value)
                .toHashCode();
    }
    
    public static VarValue ofLong(Long value) {
        // LONG values are stored as BigInteger, not Long, so equals against a VarValue holding a
        // Long is false.
        return of(DataTypeEnum.LONG, value == null ? null : BigInteger.valueOf(value));
    }

    public static VarValue ofInteger(Integer value) {
        return of(DataTypeEnum.INTEGER, value);
    }

    public static VarValue ofString(String value) {
        return of(DataTypeEnum.STRING, value);
    }

    public static VarValue ofDateTime(Date date) {
        return of(DataTypeEnum.DATETIME, date);
    }

    public static VarValue ofDay(Date date) {
        return of(DataTypeEnum.DAY, date);
    }
    
    private static VarValue of(DataTypeEnum type, Object value) {
        return new VarValue(RuntimeDataType.valueOf(type), value);
    }

}
