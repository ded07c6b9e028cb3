package com.bytedance.sdk.bridge;

/**
 * Bridge SDK settings: debug logging, and whether a namespaced name ("app.toast") may fall back to
 * its last part ("toast") when no method has the full name.
 */
public class BridgeConfig {
    private final boolean mDebug;
    private final boolean mIgnoreNameSpace;

    public BridgeConfig(boolean debug, boolean ignoreNameSpace) {
        mDebug = debug;
        mIgnoreNameSpace = ignoreNameSpace;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isIgnoreNameSpace() {
        return mIgnoreNameSpace;
    }
}
