package com.bytedance.frameworks.core.event;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Small helpers shared by the screen records, events and the queue. */
final class Utils {
    private Utils() {
    }

    /** A new random id for one visit of a screen. */
    static String generateScreenId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Puts key/value, ignoring a null key or value. */
    static void putJsonObject(JSONObject json, String key, Object value) {
        if (json == null || key == null || value == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** The map as a JSON object, or null for a null map. */
    static JSONObject map2JsonObject(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            putJsonObject(json, e.getKey(), e.getValue());
        }
        return json;
    }

    /** Adds key, value, key, value... into map; a trailing key without a value is ignored. */
    static void putMap(Map<String, String> map, String... pairs) {
        if (map == null || pairs == null) {
            return;
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i] != null) {
                map.put(pairs[i], pairs[i + 1]);
            }
        }
    }

    /** The text in EventLib's charset; an empty array for null. */
    static byte[] safeGetBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(Charset.forName(EventLib.CHARSET_NAME));
    }
}
