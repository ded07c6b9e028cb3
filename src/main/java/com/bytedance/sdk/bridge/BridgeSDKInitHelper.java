package com.bytedance.sdk.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered module indexes. Looking a method up copies its module class into
 * BridgeRegistry.mModuleMap, where the registries search.
 */
public final class BridgeSDKInitHelper {

    private static final List<IBridgeIndex> sIndexes = new CopyOnWriteArrayList<>();

    private BridgeSDKInitHelper() {
    }

    public static void addIndex(IBridgeIndex index) {
        if (index != null) {
            sIndexes.add(index);
            index.getSubscriberClassMap(BridgeRegistry.mModuleMap);
        }
    }

    public static List<IBridgeIndex> getIBridgeIndexList() {
        return new ArrayList<>(sIndexes);
    }

    /** The module class indexed for the method, also put into BridgeRegistry.mModuleMap; or null. */
    public static Class<?> getSubscriberInfoFromModule(String method) {
        Class<?> known = BridgeRegistry.mModuleMap.get(method);
        if (known != null) {
            return known;
        }
        for (IBridgeIndex index : sIndexes) {
            index.getSubscriberClassMap(BridgeRegistry.mModuleMap);
            known = BridgeRegistry.mModuleMap.get(method);
            if (known != null) {
                return known;
            }
        }
        return null;
    }
}
