// Stand-in for the host platform's type helpers: class names without their package.
package com.garnolor.dqc.commons.util.reflect;

public final class TypeUtils {
    private TypeUtils() {
    }

    /** The class name after the last dot (nested classes keep their $ part). */
    public static String getPackagelessName(Class<?> cls) {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }
}
