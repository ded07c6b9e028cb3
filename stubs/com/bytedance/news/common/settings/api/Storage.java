/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api;

/** Key-value store behind one settings interface. */
public interface Storage {
    boolean contains(String key);

    int getInt(String key);

    long getLong(String key);

    float getFloat(String key);

    boolean getBoolean(String key);

    String getString(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void apply();
}
