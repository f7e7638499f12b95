package com.garnolor.adt.internal.sql;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Date;

public class EwfSqlUtils {

    /**
     * Integer.MIN_VALUE cannot clash with any java.sql.Types constant used here.
     */
    public static final int TYPE_UNKNOWN = Integer.MIN_VALUE;

    /**
     * Basic (not full-featured) converter from data type to SQL type
     *
     * @param type
     * @return sql type constant from java.sql.Types or TYPE_UNKNOWN if type is not resolvable
     */
    public static int simpleClazzToSqlType(RuntimeDataType type) {
        return type.isNull() ? TYPE_UNKNOWN : simpleClazzToSqlType(type.getTypeClass());
    }

    /**
     * Basic (not full-featured) converter from java class to SQL type
     *
     * @param clazz
     * @return sql type constant from java.sql.Types or TYPE_UNKNOWN if type is not resolvable
     */
    public static int simpleClazzToSqlType(Class<?> clazz) {
        // A null class falls back to VARCHAR, while a null data type in the overload above yields
        // TYPE_UNKNOWN.
        if (clazz == null) {
            // we have no information -> use VARCHAR
            return Types.VARCHAR;
        }
        if (clazz == Long.class) {
            return Types.BIGINT;
        } else if (clazz == Float.class) {
            return Types.FLOAT;
        } else if (clazz == Double.class) {
            return Types.DOUBLE;
        } else if (clazz == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (clazz == BigInteger.class) {
            return Types.BIGINT;
        } else if (Number.class.isAssignableFrom(clazz)) {
            return Types.INTEGER;
        } else if (clazz == Date.class) {
            return Types.TIMESTAMP;
        } else if (clazz == Boolean.class) {
            return Types.BOOLEAN;
        } else if (clazz == String.class) {
            return Types.VARCHAR;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Basic (not full-featured) converter from SQL type to java type
     *
     * @param sqlType
     *            - SQL type constant from java.sql.Types
     * @return java type
     */
    public static Class<?> simpleSqlTypeToClass(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: {
                return Integer.class;
            }
            case Types.BIGINT: {
                return BigInteger.class;
            }
            case Types.NUMERIC:
            case Types.REAL: {
                return BigDecimal.class;
            }
            case Types.DECIMAL: {
                return BigDecimal.class;
            }
            case Types.FLOAT: {
                return Float.class;
            }
            case Types.DOUBLE: {
                return Double.class;
            }
            case Types.BOOLEAN: {
                return Boolean.class;
            }
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.DATE: {
                return Date.class;
            }
            default: {
                return String.class;
            }
        }
    }

    public static DataTypeEnum simpleSqlTypeToDataType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: {
                return DataTypeEnum.INTEGER;
            }
            case Types.BIGINT: {
                return DataTypeEnum.LONG;
            }
            case Types.FLOAT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.DOUBLE: {
                return DataTypeEnum.FLOAT;
            }
            case Types.BOOLEAN: {
                return DataTypeEnum.BOOLEAN;
            }
            case Types.DATE: {
                return DataTypeEnum.DAY;
            }
            case Types.TIME:
            case Types.TIMESTAMP: {
                return DataTypeEnum.DATETIME;
            }
            default: {
                return DataTypeEnum.STRING;
            }
        }
    }

    /**
     * Converts SQL-dependent data type to more generic java-class based data type
     *
     * @param o
     *            - datatype returned from SQL-based operations
     * @param clazz
     *            - expected type
     * @return converted objecct
     */
    public static Object fromSqlObject(Object o, Class<?> clazz) {
        if (o == null) {
            return null;
        }
        if (clazz == null) {
            return o;
        }

        if (clazz == Float.class) {
            return (o instanceof BigDecimal)
                    ? o
                    : new BigDecimal(o.toString());
        } else if (clazz == Double.class) {
            return (o instanceof BigDecimal)
                    ? o
                    : new BigDecimal(o.toString());
        } else if (clazz == BigDecimal.class) {
            return (o instanceof BigDecimal)
                    ? o
                    : new BigDecimal(o.toString());
        } else if (clazz == BigInteger.class) {
            return (o instanceof BigInteger)
                    ? o
                    : new BigInteger(o.toString());
        } else if (Number.class.isAssignableFrom(clazz)) {
            return ((Number) o).intValue();
        } else if (Date.class.isAssignableFrom(clazz)) {
            return new Date(((Date) o).getTime());
        } else if (clazz == Boolean.class) {
            return (o instanceof Boolean)
                    ? o
                    : Boolean.valueOf(o.toString());
        } else if (clazz == String.class) {
            return (o instanceof String)
                    ? o
                    : o.toString();
        }
        return o;
    }

    /**
     * The declared data type comes from simpleSqlTypeToDataType.
     */
    public static VarValue fromResultSet(Object o, int sqlType) {
        // currently it just converts objects
        Object convVal = EwfSqlUtils.fromSqlObject(o, EwfSqlUtils.simpleSqlTypeToClass(sqlType));
        return new VarValue(RuntimeDataType.valueOf(simpleSqlTypeToDataType(sqlType)), convVal);
    }
}
