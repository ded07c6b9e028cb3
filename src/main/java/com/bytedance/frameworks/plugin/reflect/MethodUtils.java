/*
 * Finds methods by reflection, walking from a class up its superclasses and making the match
 * accessible. getAccessibleMethod needs exact parameter types. invokeStaticMethod instead takes
 * the first static method of that name whose parameters accept the runtime arguments, using
 * accepts and wrap.
 */
package com.bytedance.frameworks.plugin.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection on methods of any visibility, searched up the class hierarchy. */
public final class MethodUtils {
    private MethodUtils() {
    }

    /** The method with exactly these parameter types, made accessible; null when there is none. */
    public static Method getAccessibleMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        // getDeclaredMethod sees private and protected methods, but of only one class, so the loop
        // climbs the superclass chain; interfaces are not searched, and a failed lookup or
        // setAccessible just moves on to the superclass.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException | RuntimeException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Calls the static method whose parameters accept the arguments. */
    public static Object invokeStaticMethod(Class<?> cls, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // An explicit null array counts as no arguments, so only zero-parameter methods can match.
        Object[] a = args == null ? new Object[0] : args;
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && java.lang.reflect.Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), a)) {
                    m.setAccessible(true);
                    return m.invoke(null, a);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = wrap(types[i]);
            // A null argument fits any reference parameter but no primitive one; otherwise the
            // boxed type must accept the value, so an Integer fits int or Object but not long, as
            // no widening is done.
            if (args[i] != null ? !t.isInstance(args[i]) : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        return Character.class;
    }
}
