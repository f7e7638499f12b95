// Stand-in for the host platform's serializer registry: text form of simple values (numbers, booleans, dates, enums...).
package com.garnolor.dqc.commons.serialize;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text forms: numbers and booleans as Java prints them, dates as yyyy-MM-dd'T'HH:mm:ss.SSSXXX
 * (read also as yyyy-MM-dd HH:mm:ss[.SSS], yyyy-MM-dd or milliseconds), enums by constant name
 * (read case-insensitively), files by path, classes by name.
 */
public final class StringSerializerFactory {
    private static final String DATE_OUT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String[] DATE_IN = {
        DATE_OUT, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private static final java.util.List<Class<?>> PLAIN_TYPES = java.util.Arrays.<Class<?>>asList(
        String.class, Boolean.class, Character.class, Integer.class, Long.class, Short.class, Byte.class,
        Double.class, Float.class, BigInteger.class, BigDecimal.class, Number.class, File.class, Class.class);

    private StringSerializerFactory() {
    }

    /** True for the types this factory converts (primitives and wrappers, String, numbers, Date, enums, File, Class). */
    public static boolean isSupported(Class<?> type) {
        return getSerializerOrNull(type) != null;
    }

    /** The serializer for type; IllegalArgumentException for a type with no text form. */
    public static IStringSerializer getSerializer(Class<?> type) {
        IStringSerializer s = getSerializerOrNull(type);
        if (s == null) {
            throw new IllegalArgumentException("No string serializer for " + (type == null ? null : type.getName()));
        }
        return s;
    }

    private static IStringSerializer getSerializerOrNull(final Class<?> type) {
        if (type == null) {
            return null;
        }
        if (type.isPrimitive() && type != void.class || PLAIN_TYPES.contains(type)) {
            return new Plain(type);
        }
        if (Date.class.isAssignableFrom(type)) {
            return new DateSerializer(type);
        }
        if (type.isEnum()) {
            return new EnumSerializer(type);
        }
        if (type.getSuperclass() != null && type.getSuperclass().isEnum()) {
            return new EnumSerializer(type.getSuperclass());
        }
        return null;
    }

    private static final class Plain implements IStringSerializer {
        private final Class<?> type;

        Plain(Class<?> type) {
            this.type = type;
        }

        public String serialize(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Class) {
                return ((Class<?>) value).getName();
            }
            if (value instanceof File) {
                return ((File) value).getPath();
            }
            return value.toString();
        }

        public Object deserialize(String text) {
            if (text == null) {
                return null;
            }
            Class<?> t = type;
            if (t == String.class) {
                return text;
            }
            String s = text.trim();
            if (t == File.class) {
                return new File(text);
            }
            if (t == Boolean.class || t == boolean.class) {
                if ("true".equalsIgnoreCase(s)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(s)) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("Not a boolean: '" + text + "'");
            }
            if (t == Character.class || t == char.class) {
                if (text.length() != 1) {
                    throw new IllegalArgumentException("Not a single character: '" + text + "'");
                }
                return Character.valueOf(text.charAt(0));
            }
            if (t == Class.class) {
                try {
                    return Class.forName(s, true, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Unknown class: '" + text + "'", e);
                }
            }
            try {
                if (t == Integer.class || t == int.class) {
                    return Integer.valueOf(s);
                } else if (t == Long.class || t == long.class) {
                    return Long.valueOf(s);
                } else if (t == Short.class || t == short.class) {
                    return Short.valueOf(s);
                } else if (t == Byte.class || t == byte.class) {
                    return Byte.valueOf(s);
                } else if (t == Double.class || t == double.class) {
                    return Double.valueOf(s);
                } else if (t == Float.class || t == float.class) {
                    return Float.valueOf(s);
                } else if (t == BigInteger.class) {
                    return new BigInteger(s);
                } else if (t == BigDecimal.class || t == Number.class) {
                    return new BigDecimal(s);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: '" + text + "'", e);
            }
            throw new IllegalArgumentException("No string form for " + t.getName());
        }
    }

    private static final class DateSerializer implements IStringSerializer {
        private final Class<?> type;

        DateSerializer(Class<?> type) {
            this.type = type;
        }

        public String serialize(Object value) {
            if (value == null) {
                return null;
            }
            return new SimpleDateFormat(DATE_OUT, Locale.ROOT).format((Date) value);
        }

        public Object deserialize(String text) {
            if (text == null) {
                return null;
            }
            String s = text.trim();
            long millis = 0;
            boolean found = false;
            for (String pattern : DATE_IN) {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                f.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    millis = d.getTime();
                    found = true;
                    break;
                }
            }
            if (!found) {
                try {
                    millis = Long.parseLong(s);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Not a date: '" + text + "'", e);
                }
            }
            if (type == Date.class) {
                return new Date(millis);
            }
            try {
                return type.getConstructor(long.class).newInstance(Long.valueOf(millis));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + type.getName(), e);
            }
        }
    }

    private static final class EnumSerializer implements IStringSerializer {
        private final Class<?> type;

        EnumSerializer(Class<?> type) {
            this.type = type;
        }

        public String serialize(Object value) {
            return value == null ? null : ((Enum<?>) value).name();
        }

        public Object deserialize(String text) {
            if (text == null) {
                return null;
            }
            String s = text.trim();
            Object[] constants = type.getEnumConstants();
            for (Object c : constants) {
                if (((Enum<?>) c).name().equals(s)) {
                    return c;
                }
            }
            for (Object c : constants) {
                if (((Enum<?>) c).name().equalsIgnoreCase(s)) {
                    return c;
                }
            }
            throw new IllegalArgumentException("'" + text + "' is not one of " + java.util.Arrays.toString(constants));
        }
    }
}
