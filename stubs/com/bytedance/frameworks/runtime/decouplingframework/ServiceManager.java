/* Stand-in for the in-house decoupling framework's service registry (com.bytedance.frameworks.runtime.decouplingframework). */
package com.bytedance.frameworks.runtime.decouplingframework;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bytedance.services.app.common.context.api.AppCommonContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service registry: modules register an implementation per interface and look it up by interface.
 * AppCommonContext, which the host always provides, falls back to one built from the running
 * application (channel from the manifest meta-data UMENG_CHANNEL).
 */
public final class ServiceManager {
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    public static <T> void registerService(Class<T> clazz, T impl) {
        if (clazz != null && impl != null) {
            sServices.put(clazz, impl);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        Object impl = sServices.get(clazz);
        if (impl == null && clazz == AppCommonContext.class) {
            final Context app = currentApplication();
            if (app != null) {
                impl = new AppCommonContext() {
                    @Override
                    public Context getContext() {
                        return app;
                    }

                    @Override
                    public String getChannel() {
                        try {
                            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                            Object ch = ai.metaData == null ? null : ai.metaData.get("UMENG_CHANNEL");
                            return ch == null ? "" : String.valueOf(ch);
                        } catch (PackageManager.NameNotFoundException e) {
                            return "";
                        }
                    }
                };
                sServices.put(clazz, impl);
            }
        }
        return (T) impl;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
