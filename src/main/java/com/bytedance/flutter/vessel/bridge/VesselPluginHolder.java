package com.bytedance.flutter.vessel.bridge;

import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

/**
 * What VesselBridgeManager.registerPlugin publishes for one registrar: its route plugin and its
 * bridge, found again through the plugin registry.
 */
public class VesselPluginHolder {
    RouteAppPlugin routeAppPlugin;
    FlutterBridgeImpl flutterBridge;

    public RouteAppPlugin getRouteAppPlugin() {
        return routeAppPlugin;
    }

    public FlutterBridgeImpl getFlutterBridge() {
        return flutterBridge;
    }
}
