// Stand-in for the host platform's assertions: throws IllegalStateException with the message when a check fails.
package com.garnolor.dqc.commons.util;

public final class AssertUtil {

    private AssertUtil() {
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
    }
}
