// Stand-in for the host platform's data format helpers: builds the parse strategy of a data type.
package com.garnolor.dqc.tasks.common.parse;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.parse.IParseStrategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataFormatParametersUtils {

    private DataFormatParametersUtils() {
    }

    /**
     * Returns the strategy that reads text into the Java class of the data type. A blank text reads
     * as null. When {@code strict} is false a text that does not parse also gives null; when true
     * it throws IllegalArgumentException.
     */
    public static IParseStrategy getParseStrategy(RuntimeDataType type, DataFormatParameters params, boolean strict) {
        final Class<?> cls = type.getTypeClass();
        final DataFormatParameters p = params == null ? DataFormatParameters.createDefaultReadingDFP() : params;
        final boolean failOnError = strict;
        return new IParseStrategy() {
            @Override
            public Object parse(String value) {
                if (value == null) {
                    return null;
                }
                if (cls == null || cls == String.class || cls == Object.class) {
                    return value;
                }
                String text = value.trim();
                if (text.isEmpty()) {
                    return null;
                }
                try {
                    Object result = parseTo(cls, text, p);
                    if (result == null && failOnError) {
                        throw new IllegalArgumentException("Cannot parse '" + value + "' as " + cls.getSimpleName());
                    }
                    return result;
                } catch (NumberFormatException e) {
                    if (failOnError) {
                        throw new IllegalArgumentException("Cannot parse '" + value + "' as " + cls.getSimpleName(), e);
                    }
                    return null;
                }
            }
        };
    }

    private static Object parseTo(Class<?> cls, String text, DataFormatParameters p) {
        if (cls == Boolean.class) {
            if (text.equalsIgnoreCase(p.getTrueValue())) {
                return Boolean.TRUE;
            }
            if (text.equalsIgnoreCase(p.getFalseValue())) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (Date.class.isAssignableFrom(cls)) {
            Date d = parseDate(text, p.getDateTimeFormat());
            return d != null ? d : parseDate(text, p.getDateFormat());
        }
        String number = text;
        String sep = p.getDecimalSeparator();
        if (sep != null && !sep.isEmpty() && !sep.equals(".")) {
            number = number.replace(sep, ".");
        }
        if (cls == Integer.class) {
            return Integer.valueOf(number);
        }
        if (cls == Long.class) {
            return Long.valueOf(number);
        }
        if (cls == BigInteger.class) {
            return new BigInteger(number);
        }
        if (cls == Double.class) {
            return Double.valueOf(number);
        }
        if (cls == Float.class) {
            return Float.valueOf(number);
        }
        if (cls == BigDecimal.class) {
            return new BigDecimal(number);
        }
        return null;
    }

    private static Date parseDate(String text, String pattern) {
        if (pattern == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(text, pos);
        return pos.getIndex() == text.length() ? d : null;
    }
}
