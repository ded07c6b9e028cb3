package com.bytedance.sdk.bridge;

import java.util.Map;

/**
 * An index of bridge modules: fills a map from bridge method name to the module class declaring it.
 */
public interface IBridgeIndex {
    void getSubscriberClassMap(Map<String, Class<?>> map);
}
