package com.bytedance.sdk.bridge.model;

/**
 * One bridge call's way back to its caller.
 */
public interface IBridgeContext {
    void callback(BridgeResult result);
}
