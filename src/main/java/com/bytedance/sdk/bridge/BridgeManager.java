package com.bytedance.sdk.bridge;

/**
 * Holds the bridge SDK's configuration; none until init. With none, nothing is logged and the
 * namespace fallback is on.
 */
public final class BridgeManager {

    public static volatile BridgeConfig bridgeConfig;

    private BridgeManager() {
    }

    public static void init(BridgeConfig config) {
        bridgeConfig = config;
    }

    public static BridgeConfig getBridgeConfig() {
        return bridgeConfig;
    }
}
