/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api;

import java.util.Set;

/** An older store that a local settings implementation reads once and copies over. */
public interface Migration {
    int getInt(String key);

    long getLong(String key);

    float getFloat(String key);

    boolean getBoolean(String key);

    String getString(String key);

    Set<String> getStringSet(String key);

    boolean contains(String key);
}
