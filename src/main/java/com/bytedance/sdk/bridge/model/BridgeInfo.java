package com.bytedance.sdk.bridge.model;

import com.bytedance.sdk.bridge.BridgeMethodInfo;

/**
 * A bridge method bound to the module instance that runs it; inactive entries are skipped.
 */
public class BridgeInfo {
    private final Object mSubscriber;
    private final BridgeMethodInfo mMethodInfo;
    private volatile boolean mActive = true;

    public BridgeInfo(Object subscriber, BridgeMethodInfo methodInfo) {
        mSubscriber = subscriber;
        mMethodInfo = methodInfo;
    }

    public Object getSubscriber() {
        return mSubscriber;
    }

    public BridgeMethodInfo getBirdgeMethodinfo() {
        return mMethodInfo;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
