package io.flutter.plugins;

import com.android.plugin.applog.ApplogPlugin;
import com.android.plugin.monitor.MonitorPlugin;
import com.bytedance.android.alog.AlogPlugin;
import com.bytedance.android.update.BDUpdatePlugin;
import com.bytedance.flutter.plugin.network.NetworkPlugin;
import com.bytedance.flutter.vessel.bridge.VesselPlugin;
import com.draberen.mall.utils.UtilsPlugin;
import com.draberen.plugin.pay.PayPlugin;

import io.flutter.plugin.common.PluginRegistry;

/**
 * The app's list of Flutter plugins (the file Flutter's tooling writes for a v1 host): each plugin
 * registers its channel with a registrar keyed by its class name. Registering twice with one
 * registry does nothing.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(PluginRegistry registry) {
        if (alreadyRegisteredWith(registry)) {
            return;
        }
        UtilsPlugin.registerWith(registry.registrarFor("com.draberen.mall.utils.UtilsPlugin"));
        PayPlugin.registerWith(registry.registrarFor("com.draberen.plugin.pay.PayPlugin"));
        ApplogPlugin.registerWith(registry.registrarFor("com.android.plugin.applog.ApplogPlugin"));
        MonitorPlugin.registerWith(registry.registrarFor("com.android.plugin.monitor.MonitorPlugin"));
        NetworkPlugin.registerWith(registry.registrarFor("com.bytedance.flutter.plugin.network.NetworkPlugin"));
        BDUpdatePlugin.registerWith(registry.registrarFor("com.bytedance.android.update.BDUpdatePlugin"));
        AlogPlugin.registerWith(registry.registrarFor("com.bytedance.android.alog.AlogPlugin"));
        // the vessel bridges (tt_route_app, vessel/*): registers once vessel init has installed its handler
        VesselPlugin.registerWith(registry.registrarFor("com.bytedance.flutter.vessel.bridge.VesselPlugin"));
    }

    private static boolean alreadyRegisteredWith(PluginRegistry registry) {
        final String key = GeneratedPluginRegistrant.class.getCanonicalName();
        if (registry.hasPlugin(key)) {
            return true;
        }
        registry.registrarFor(key);
        return false;
    }
}
