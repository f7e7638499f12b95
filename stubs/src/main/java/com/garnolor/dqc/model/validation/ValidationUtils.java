// Stand-in for the host platform's bean validation: walks a bean's properties running annotation validators and self-checks.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Range;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.model.validation.validators.RangeValidator;
import com.garnolor.dqc.model.validation.validators.RequiredValidator;

import java.beans.Introspector;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Validation walk: for every bean reached (the given one, and beans, arrays, lists and map values
 * found in its properties) each readable property is looked at. A getter marked @DoNotValidate is
 * skipped, as is a property whose type a filter of the context refuses. For every annotation on the
 * getter (also on the overridden getters of superclasses and interfaces) the validator registered
 * for it runs (built-in: @Required, @Range). Then the bean's own
 * {@link IValidatedConfigElement#validate(IValidationContext, PathContext)} is called. Beans are
 * objects of non-JDK, non-enum classes; each is visited once per walk.
 */
public final class ValidationUtils {

    private static final int MAX_DEPTH = 64;

    private static final Map<Class<? extends Annotation>, IValidator> VALIDATORS =
            new ConcurrentHashMap<Class<? extends Annotation>, IValidator>();

    private static final Map<Class<?>, List<Property>> PROPERTIES = new ConcurrentHashMap<Class<?>, List<Property>>();

    static {
        VALIDATORS.put(Required.class, new RequiredValidator());
        VALIDATORS.put(Range.class, new RangeValidator());
    }

    private ValidationUtils() {
    }

    /** Binds a validator to every property carrying the annotation; replaces an earlier one. */
    public static void registerValidator(Class<? extends Annotation> annotationClass, IValidator validator) {
        VALIDATORS.put(annotationClass, validator);
    }

    /** Validates the bean and everything reachable from it; messages go to the context. */
    public static void validateRecursive(Object bean, PathContext path, IValidationContext ctx) {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        walkValue(bean, path == null ? new PathContext() : path, ctx, visited, 0);
    }

    private static void walkValue(Object value, PathContext path, IValidationContext ctx, Set<Object> visited,
            int depth) {
        if (value == null || depth > MAX_DEPTH) {
            return;
        }
        Class<?> cls = value.getClass();
        if (cls.isArray()) {
            if (!cls.getComponentType().isPrimitive()) {
                int n = Array.getLength(value);
                for (int i = 0; i < n; i++) {
                    walkValue(Array.get(value, i), path.addIndex(i), ctx, visited, depth + 1);
                }
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : new ArrayList<Object>((Collection<?>) value)) {
                walkValue(item, path.addIndex(i++), ctx, visited, depth + 1);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> e : new LinkedHashMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                walkValue(e.getValue(), path.addProperty(String.valueOf(e.getKey())), ctx, visited, depth + 1);
            }
        } else if (isBean(cls) && visited.add(value)) {
            walkBean(value, path, ctx, visited, depth);
        }
    }

    private static void walkBean(Object bean, PathContext path, IValidationContext ctx, Set<Object> visited,
            int depth) {
        for (Property p : properties(bean.getClass())) {
            if (p.annotation(DoNotValidate.class) != null || !accepts(ctx, p.type)) {
                continue;
            }
            Object value;
            try {
                value = p.read.invoke(bean);
            } catch (InvocationTargetException e) {
                continue; // a getter that fails has nothing to validate
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value != null && !accepts(ctx, value.getClass())) {
                continue;
            }
            PathContext propPath = path.addProperty(p.name);
            for (Annotation a : p.annotations) {
                IValidator validator = VALIDATORS.get(a.annotationType());
                if (validator != null && acceptsValidator(ctx, a.annotationType())) {
                    validator.validate(a, value, p.descriptor, ctx, propPath);
                }
            }
            walkValue(value, propPath, ctx, visited, depth + 1);
        }
        if (bean instanceof IValidatedConfigElement) {
            ((IValidatedConfigElement) bean).validate(ctx, path);
        }
    }

    private static boolean accepts(IValidationContext ctx, Class<?> type) {
        return !(ctx instanceof ValidationContext) || ((ValidationContext) ctx).acceptProperty(type);
    }

    private static boolean acceptsValidator(IValidationContext ctx, Class<? extends Annotation> type) {
        return !(ctx instanceof ValidationContext) || ((ValidationContext) ctx).acceptValidator(type);
    }

    private static boolean isBean(Class<?> cls) {
        if (cls.isPrimitive() || cls.isEnum() || cls.isAnnotation() || Enum.class.isAssignableFrom(cls)) {
            return false;
        }
        String n = cls.getName();
        return !(n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.")
                || n.startsWith("com.sun.") || n.startsWith("org.w3c.") || n.startsWith("org.xml."));
    }

    private static List<Property> properties(Class<?> cls) {
        List<Property> list = PROPERTIES.get(cls);
        if (list == null) {
            Map<String, Property> byName = new TreeMap<String, Property>();
            for (Method m : cls.getMethods()) {
                String name = propertyName(m);
                if (name != null && !byName.containsKey(name)) {
                    byName.put(name, new Property(cls, name, m));
                }
            }
            list = new ArrayList<Property>(byName.values());
            PROPERTIES.put(cls, list);
        }
        return list;
    }

    private static String propertyName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) {
            return Introspector.decapitalize(n.substring(3));
        }
        if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return Introspector.decapitalize(n.substring(2));
        }
        return null;
    }

    /** A readable property: its getter, the annotations found on it, and its descriptor. */
    private static final class Property {
        final String name;
        final Method read;
        final Class<?> type;
        final List<Annotation> annotations;
        final PropertyDescriptor descriptor;

        Property(Class<?> owner, String name, Method read) {
            this.name = name;
            this.read = read;
            this.type = read.getReturnType();
            try {
                read.setAccessible(true);
            } catch (RuntimeException e) {
                // stays as it is; reading may then fail and the property is skipped
            }
            this.annotations = collectAnnotations(owner, read);
            this.descriptor = new PropertyDescriptor(name, read, findSetter(owner, name, type));
        }

        Annotation annotation(Class<? extends Annotation> type) {
            for (Annotation a : annotations) {
                if (a.annotationType() == type) {
                    return a;
                }
            }
            return null;
        }

        private static Method findSetter(Class<?> owner, String name, Class<?> type) {
            try {
                return owner.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), type);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        /** Annotations of the getter and of the getters it overrides; the most specific one wins. */
        private static List<Annotation> collectAnnotations(Class<?> owner, Method read) {
            Map<Class<?>, Annotation> found = new LinkedHashMap<Class<?>, Annotation>();
            collect(owner, read.getName(), found, Collections.newSetFromMap(new IdentityHashMap<Class<?>, Boolean>()));
            for (Annotation a : read.getAnnotations()) {
                if (!found.containsKey(a.annotationType())) {
                    found.put(a.annotationType(), a);
                }
            }
            return new ArrayList<Annotation>(found.values());
        }

        private static void collect(Class<?> cls, String getter, Map<Class<?>, Annotation> found, Set<Class<?>> seen) {
            if (cls == null || cls == Object.class || !seen.add(cls)) {
                return;
            }
            try {
                Method m = cls.getDeclaredMethod(getter);
                for (Annotation a : m.getAnnotations()) {
                    if (!found.containsKey(a.annotationType())) {
                        found.put(a.annotationType(), a);
                    }
                }
            } catch (NoSuchMethodException e) {
                // not declared here
            }
            collect(cls.getSuperclass(), getter, found, seen);
            for (Class<?> i : cls.getInterfaces()) {
                collect(i, getter, found, seen);
            }
        }
    }
}
