package com.bytedance.news.common.service.manager;

import com.bytedance.news.common.service.manager.annotation.ServiceImplFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out service implementations by interface. A service is either registered at run time with
 * a creator, or found among the implementation classes below through their @ServiceImplFactory
 * method (the table an annotation processor would generate from those annotations).
 */
public class ServiceManager {

    private static final String[] IMPLEMENTATIONS = {
            "com.bytedance.mpaas.app.AppInfo",
            "com.bytedance.mpaas.alog.ALogServiceImpl",
    };

    private static final Map<Class<?>, ServiceCreator<?>> sCreators = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> clazz, ServiceCreator<T> creator) {
        sServices.remove(clazz);
        sCreators.put(clazz, creator);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        Object service = sServices.get(clazz);
        if (service != null) {
            return (T) service;
        }
        ServiceCreator<?> creator = sCreators.get(clazz);
        service = creator != null ? creator.create() : fromFactory(clazz);
        if (service != null) {
            sServices.put(clazz, service);
        }
        return (T) service;
    }

    private static Object fromFactory(Class<?> clazz) {
        for (String name : IMPLEMENTATIONS) {
            try {
                Class<?> impl = Class.forName(name);
                if (!clazz.isAssignableFrom(impl)) {
                    continue;
                }
                for (Method m : impl.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(ServiceImplFactory.class) && Modifier.isStatic(m.getModifiers())) {
                        return m.invoke(null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // that implementation is not in this build
            }
        }
        return null;
    }
}
