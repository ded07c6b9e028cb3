package com.bytedance.frameworks.plugin.reflect;

import java.lang.reflect.Field;

/** Reflection on fields of any visibility, searched up the class hierarchy. */
public final class FieldUtils {
    private FieldUtils() {
    }

    /** The declared field of the class or a superclass, made accessible; null when there is none. */
    public static Field getField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        Field f = getField(target.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException("no field " + name + " in " + target.getClass().getName());
        }
        f.set(target, value);
    }

    public static Object readField(Object target, String name) throws IllegalAccessException {
        Field f = getField(target.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException("no field " + name + " in " + target.getClass().getName());
        }
        return f.get(target);
    }
}
