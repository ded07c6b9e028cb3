package com.bytedance.flutter.vessel.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Gson helpers for the bridge. One plain Gson, so untyped numbers come back as Double. org.json
 * objects are converted through their text, since Gson cannot see into them.
 */
public final class GsonUtils {

    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static JsonElement toJsonElement(Object obj) {
        if (obj == null) {
            return JsonNull.INSTANCE;
        }
        if (obj instanceof JsonElement) {
            return (JsonElement) obj;
        }
        if (obj instanceof JSONObject || obj instanceof JSONArray) {
            return JsonParser.parseString(obj.toString());
        }
        return GSON.toJsonTree(obj);
    }

    public static String toJson(Object obj) {
        return toJsonElement(obj).toString();
    }

    /** Parses JSON text to a tree; null text gives null. */
    public static JsonElement fromJson(String json) {
        if (json == null) {
            return null;
        }
        return JsonParser.parseString(json);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /** A JSON object as a map; null or JSON null gives null. */
    public static Map fromJsonToMap(JsonElement json) {
        if (isNull(json)) {
            return null;
        }
        return GSON.fromJson(json, Map.class);
    }

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isNotNull(JsonElement element) {
        return !isNull(element);
    }

    /**
     * The value under key as an org.json object: a JSON object, or text holding one. Anything
     * else (absent, null, other kinds, bad text) gives the default.
     */
    public static JSONObject getJSONObject(JsonObject json, String key, JSONObject defaultValue) {
        JsonElement element = json == null ? null : json.get(key);
        if (isNull(element)) {
            return defaultValue;
        }
        try {
            if (element.isJsonObject()) {
                return new JSONObject(element.toString());
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                return new JSONObject(element.getAsString());
            }
        } catch (JSONException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    /** The value under key as text; absent or JSON null gives the default. */
    public static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement element = json == null ? null : json.get(key);
        if (isNull(element)) {
            return defaultValue;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
