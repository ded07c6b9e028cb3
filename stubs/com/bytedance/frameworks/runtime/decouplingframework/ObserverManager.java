/* Stand-in for the in-house decoupling framework's observer registry: observers kept per interface. */
package com.bytedance.frameworks.runtime.decouplingframework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ObserverManager {
    private static final Map<Class<?>, List<Object>> sObservers = new ConcurrentHashMap<>();

    private ObserverManager() {
    }

    public static <T> void register(Class<T> clazz, T observer) {
        if (clazz == null || observer == null) {
            return;
        }
        List<Object> list = sObservers.computeIfAbsent(clazz, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public static <T> void unregister(Class<T> clazz, T observer) {
        List<Object> list = sObservers.get(clazz);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** The observers registered for {@code clazz}, in registration order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getObservers(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        List<Object> list = sObservers.get(clazz);
        if (list != null) {
            for (Object o : list) {
                out.add((T) o);
            }
        }
        return out;
    }
}
