/*
 * A static hook that lets the registration logic be supplied later: registerWith forwards to the
 * handler setRegisterHandler stored last, and does nothing while none is set.
 */
package com.bytedance.flutter.vessel.bridge;

import io.flutter.plugin.common.PluginRegistry;

public class VesselPlugin {

    private static VesselRegisterHandler registerHandler;

    public static void setRegisterHandler(VesselRegisterHandler handler) {
        registerHandler = handler;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        if (registerHandler == null)
            return;
        registerHandler.registerPlugin(registrar);
    }

    public interface VesselRegisterHandler {
        void registerPlugin(PluginRegistry.Registrar registrar);
    }
}
