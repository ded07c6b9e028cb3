/* Stand-in for the Fresco fork's caller context (com.facebook.net.TTCallerContext): written from the callers in this project. */
package com.facebook.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caller context a view hands to the image pipeline: the position of each URL in its request
 * list, and extras the pipeline fills in while loading (see FrescoTTNetFetcher: is_request_network,
 * image_type, file_size).
 */
public class TTCallerContext {
    private final Map<String, Integer> mUrlIndex = new ConcurrentHashMap<>();
    private final Map<String, String> mExtra = new ConcurrentHashMap<>();

    public TTCallerContext() {
    }

    public void setUrlIndex(String url, int urlIndex) {
        if (url != null) {
            mUrlIndex.put(url, urlIndex);
        }
    }

    public int getUrlIndex(String url) {
        Integer index = url == null ? null : mUrlIndex.get(url);
        return index == null ? -1 : index;
    }

    public void addExtra(String key, String value) {
        if (key != null && value != null) {
            mExtra.put(key, value);
        }
    }

    public String getExtra(String key) {
        return key == null ? null : mExtra.get(key);
    }

    public Map<String, String> getExtraMap() {
        return mExtra;
    }
}
