/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import com.bytedance.news.common.settings.api.Migration;

/** Lenient reads from an older store, where a flag may have been kept as boolean, number or text. */
public final class JsonUtil {
    private JsonUtil() {
    }

    public static boolean optBoolean(Migration migration, String key) {
        try {
            return migration.getBoolean(key);
        } catch (ClassCastException notBoolean) {
            try {
                return migration.getInt(key) != 0;
            } catch (ClassCastException notInt) {
                String s = migration.getString(key);
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
        }
    }
}
