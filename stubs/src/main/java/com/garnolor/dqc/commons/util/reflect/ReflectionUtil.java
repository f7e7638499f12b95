// Stand-in for the host platform's reflection helpers: loads and instantiates classes by name.
package com.garnolor.dqc.commons.util.reflect;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** The thread's context class loader, else the loader of this class. */
    public static ClassLoader getClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ReflectionUtil.class.getClassLoader();
    }

    /** Loads className with loader, checks it is a type, and creates it with its no-argument constructor. */
    public static <T> T createClassInstance(String className, Class<T> type, ClassLoader loader)
            throws ReflectionException {
        if (className == null) {
            throw new ReflectionException("No class name given");
        }
        Class<?> cls;
        try {
            cls = Class.forName(className.trim(), true, loader != null ? loader : getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ReflectionException("Cannot load class '" + className + "'", e);
        }
        if (!type.isAssignableFrom(cls)) {
            throw new ReflectionException("Class '" + className + "' is not a " + type.getName());
        }
        try {
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ReflectionException("Cannot create instance of '" + className + "'", e);
        }
    }
}
