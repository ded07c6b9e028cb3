package com.bytedance.flutter.vessel.bridge;

import io.flutter.plugin.a.m;

public class VesselPlugin {

    /**
     * Stays null until VesselBridgeManager.initPluginHandler installs one; registerWith does
     * nothing until then.
     */
    private static VesselRegisterHandler registerHandler;

    public static void setRegisterHandler(VesselRegisterHandler handler) {
        registerHandler = handler;
    }

    public static void registerWith(m.c_2 registrar) {
        if (registerHandler == null)
            return;
        registerHandler.registerPlugin(registrar);
    }

    public interface VesselRegisterHandler {
        void registerPlugin(m.c_2 registrar);
    }
}
