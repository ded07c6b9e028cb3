/*
 * Reads optional values from bridge params through one filter, primitive(), which passes only a
 * JSON primitive found under a non-null key. An object or array therefore falls back to the
 * default just like a missing key or a null params object.
 */
package com.bytedance.transbridgefluimpl.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Lenient readers for bridge params: a missing key, JSON null or a value of another kind gives the
 * default.
 */
public final class BridgeJson {

    private BridgeJson() {
    }

    private static JsonElement primitive(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element : null;
    }

    public static String optString(JsonObject json, String key, String defaultValue) {
        JsonElement element = primitive(json, key);
        // Any primitive reads as text, so the number 5 gives "5" and true gives "true".
        return element == null ? defaultValue : element.getAsString();
    }

    public static boolean optBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement element = primitive(json, key);
        if (element == null) {
            return defaultValue;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        // The strings "TRUE" and "false" count in any letter case; numbers such as 1 and any other
        // text give the default.
        String text = element.getAsString();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        return defaultValue;
    }
}
