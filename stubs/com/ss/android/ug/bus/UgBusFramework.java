/* Stand-in for the growth-bus service registry: services registered by interface. */
package com.ss.android.ug.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UgBusFramework {
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> clazz, T service) {
        sServices.put(clazz, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) sServices.get(clazz);
    }
}
