/*
 * Pairs a module class with the bridge methods read from its annotations; it keeps the list it is
 * given, which BridgeAnnotationHelper passes in unmodifiable form.
 */
package com.bytedance.sdk.bridge.annotation;

import com.bytedance.sdk.bridge.BridgeMethodInfo;

import java.util.List;

/**
 * The bridge methods a module class declares.
 */
public class SubscriberInfo {
    private final Class<?> mSubscriberClass;
    private final List<BridgeMethodInfo> mMethodInfos;

    public SubscriberInfo(Class<?> subscriberClass, List<BridgeMethodInfo> methodInfos) {
        mSubscriberClass = subscriberClass;
        mMethodInfos = methodInfos;
    }

    public Class<?> getSubscriberClass() {
        return mSubscriberClass;
    }

    public List<BridgeMethodInfo> getMethodInfos() {
        return mMethodInfos;
    }
}
