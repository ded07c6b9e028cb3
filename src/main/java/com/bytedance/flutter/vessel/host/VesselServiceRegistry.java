package com.bytedance.flutter.vessel.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's service implementations, one per interface. Bridges look a service up on every call,
 * so a service registered later is still found; a missing one is null.
 */
public final class VesselServiceRegistry {

    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    private VesselServiceRegistry() {
    }

    public static <T> void registerService(Class<T> serviceClass, T service) {
        if (serviceClass == null) {
            return;
        }
        if (service == null) {
            sServices.remove(serviceClass);
        } else {
            sServices.put(serviceClass, service);
        }
    }

    public static void unregisterService(Class<?> serviceClass) {
        if (serviceClass != null) {
            sServices.remove(serviceClass);
        }
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = serviceClass == null ? null : sServices.get(serviceClass);
        return serviceClass != null && serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }
}
