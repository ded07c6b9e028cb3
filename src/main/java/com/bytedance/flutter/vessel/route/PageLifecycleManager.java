/*
 * Turns one page's appear, disappear and destroy callbacks into lifecycle events. These are sent
 * to the Dart side through the RouteAppPlugin found in the given registry, and to VesselMonitor.
 */
package com.bytedance.flutter.vessel.route;

import android.text.TextUtils;

import com.bytedance.flutter.vessel.monitor.VesselMonitor;

import io.flutter.plugin.common.PluginRegistry;

public class PageLifecycleManager {
    private String mUniquePageName;
    private PluginRegistry mPluginRegistry;

    public PageLifecycleManager(String uniquePageName, PluginRegistry pluginRegistry) {
        mUniquePageName = uniquePageName;
        mPluginRegistry = pluginRegistry;
    }

    public void onAppear() {
        postLifecycleEvent(LifecycleState.appear);
    }

    public void onDisappear() {
        postLifecycleEvent(LifecycleState.disappear);
    }

    public void onDestroy() {
        postLifecycleEvent(LifecycleState.destroy);
    }

    /**
     * Does nothing without a page name or registry. The monitor still gets the event when the
     * registry holds no RouteAppPlugin.
     */
    private void postLifecycleEvent(LifecycleState state) {
        if (TextUtils.isEmpty(mUniquePageName) || mPluginRegistry == null) {
            return;
        }

        RouteAppPlugin routeAppPlugin =
                RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (routeAppPlugin != null) {
            routeAppPlugin.postLifecycle(mUniquePageName, state);
        }
    
        VesselMonitor.getInstance().sendPageStateEvent(mUniquePageName, state);
    }
}
