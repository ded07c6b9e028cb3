/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One shared instance per class (default providers, converters, migrations), made by the creator. */
public final class InstanceCache {
    private static final Map<Class<?>, Object> sCache = new ConcurrentHashMap<>();

    private InstanceCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T obtain(Class<T> clz, InstanceCreator creator) {
        Object inst = sCache.get(clz);
        if (inst == null) {
            synchronized (sCache) {
                inst = sCache.get(clz);
                if (inst == null) {
                    inst = creator.create(clz);
                    if (inst == null) {
                        throw new IllegalStateException("cannot create " + clz.getName());
                    }
                    sCache.put(clz, inst);
                }
            }
        }
        return (T) inst;
    }
}
