// Stand-in for the host platform's object helpers: null-safe equality and defaults.
package com.garnolor.dqc.commons.util.reflect;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or equal. */
    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Returns value, or def when value is null. */
    public static <T> T nvl(T value, T def) {
        return value != null ? value : def;
    }
}
