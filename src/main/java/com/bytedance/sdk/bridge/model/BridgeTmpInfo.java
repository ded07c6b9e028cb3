package com.bytedance.sdk.bridge.model;

/**
 * A registered module instance, before its methods are indexed.
 */
public class BridgeTmpInfo {
    private final Object mSubscriber;

    public BridgeTmpInfo(Object subscriber) {
        mSubscriber = subscriber;
    }

    public Object getSubscriber() {
        return mSubscriber;
    }
}
