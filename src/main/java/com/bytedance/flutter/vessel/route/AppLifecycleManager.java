/*
 * Gives each Flutter plugin registry one lifecycle listener on the ActivityStack singleton, so
 * foreground and background switches reach that registry's route plugin as lifecycle events.
 * Adding a registry also makes sure the activity callbacks are installed. Removing it detaches the
 * listener and forgets the mapping.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Context;

import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class AppLifecycleManager {
    /**
     * Registry to listener map, kept so removeAppLifecycleListener can find the exact listener
     * instance to detach.
     */
    private static Map<PluginRegistry, ActivityStack.AppLifecycleListener> mPluginRegistryMap = new HashMap<>();

    public static void addAppLifecycleListener(Context context, final PluginRegistry pluginRegistry) {
        ActivityStack.getInstance().registerActivityLifecycleCallback(context);

        // At most one listener per registry; adding the same registry again only repeats the
        // callback install, which ActivityStack ignores after the first time.
        if (!mPluginRegistryMap.containsKey(pluginRegistry)) {
            ActivityStack.AppLifecycleListener listener = new ActivityStack.AppLifecycleListener() {
                @Override
                public void onLifecycleChanged(boolean background) {
                    if (background) {
                        onBackground(pluginRegistry);
                    } else {
                        onForeground(pluginRegistry);
                    }
                }
            };

            mPluginRegistryMap.put(pluginRegistry, listener);
            ActivityStack.getInstance().addListener(listener);
        }
    }

    public static void removeAppLifecycleListener(PluginRegistry pluginRegistry) {
        // A registry that was never added gives null, which removeListener ignores.
        ActivityStack.AppLifecycleListener listener = mPluginRegistryMap.remove(pluginRegistry);
        ActivityStack.getInstance().removeListener(listener);
    }

    private static void onForeground(PluginRegistry pluginRegistry) {
        postLifecycleEvent(pluginRegistry, LifecycleState.foreground);
    }

    private static void onBackground(PluginRegistry pluginRegistry) {
        postLifecycleEvent(pluginRegistry, LifecycleState.background);
    }

    private static void postLifecycleEvent(PluginRegistry pluginRegistry, LifecycleState lifecycleState) {
        // Nothing is posted when the registry is null or holds no RouteAppPlugin.
        if (pluginRegistry != null) {
            RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(pluginRegistry);
            if (plugin != null) {
                plugin.postLifecycle("", lifecycleState);
            }
        }
    }
}
