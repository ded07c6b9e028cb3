/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings;

import android.content.Context;

import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.news.common.settings.api.annotation.ISettings;
import com.bytedance.news.common.settings.api.annotation.LocalSettings;
import com.bytedance.news.common.settings.api.annotation.Settings;
import com.bytedance.news.common.settings.internal.GlobalConfig;
import com.bytedance.news.common.settings.internal.LocalCache;
import com.bytedance.news.common.settings.internal.SharedPreferencesStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out the generated {@code <Interface>$$Impl} of a settings interface, built over a
 * SharedPreferences-backed Storage named by the interface's storage key, and spreads new app
 * settings to those instances and to the registered listeners.
 */
public final class SettingsManager {
    private static final Map<Class<?>, Object> sInstances = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<SettingsUpdateListener> sListeners = new CopyOnWriteArrayList<>();

    private SettingsManager() {
    }

    public static void init(Context context) {
        GlobalConfig.setContext(context);
    }

    @SuppressWarnings("unchecked")
    public static <T> T obtain(Class<T> clazz) {
        Object inst = sInstances.get(clazz);
        if (inst != null) {
            return (T) inst;
        }
        synchronized (sInstances) {
            inst = sInstances.get(clazz);
            if (inst == null) {
                inst = create(clazz);
                sInstances.put(clazz, inst);
                if (inst instanceof ISettings) {
                    // first use: let the instance pick up the local cache when it is out of date
                    ((ISettings) inst).updateSettings(null);
                }
            }
            return (T) inst;
        }
    }

    private static Object create(Class<?> clazz) {
        String storageKey = clazz.getName();
        Settings settings = clazz.getAnnotation(Settings.class);
        LocalSettings local = clazz.getAnnotation(LocalSettings.class);
        if (settings != null) {
            storageKey = settings.storageKey();
        } else if (local != null) {
            storageKey = local.storageKey();
        }
        try {
            Class<?> impl = Class.forName(clazz.getName() + "$$Impl", true, clazz.getClassLoader());
            return impl.getConstructor(com.bytedance.news.common.settings.api.Storage.class)
                    .newInstance(new SharedPreferencesStorage(GlobalConfig.getContext(), storageKey));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no settings implementation for " + clazz.getName(), e);
        }
    }

    /** The app settings last stored locally (empty data when none came yet). */
    public static SettingsData obtainSettingsFast(Context context) {
        if (context != null) {
            GlobalConfig.setContext(context);
        }
        SettingsData data = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
        return data != null ? data : new SettingsData(null, "");
    }

    /** New settings from the server: stored locally, applied to every settings instance, listeners told. */
    public static void updateSettings(SettingsData data) {
        LocalCache.getInstance(GlobalConfig.getContext()).saveLocalSettingsData(data);
        for (Object inst : sInstances.values()) {
            if (inst instanceof ISettings) {
                ((ISettings) inst).updateSettings(data);
            }
        }
        for (SettingsUpdateListener l : sListeners) {
            l.onSettingsUpdate(data);
        }
    }

    public static void registerListener(SettingsUpdateListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /** Same as registerListener(listener); updates reach listeners on the thread that applies them. */
    public static void registerListener(SettingsUpdateListener listener, boolean mainThread) {
        registerListener(listener);
    }

    public static void unregisterListener(SettingsUpdateListener listener) {
        sListeners.remove(listener);
    }
}
