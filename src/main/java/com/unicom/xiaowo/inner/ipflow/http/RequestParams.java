/*
 * Collects request fields as strings in a LinkedHashMap and turns them into a flat JSON object in
 * the same order.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named text values of a request, kept in the order they were put. */
public class RequestParams {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void reset() {
        values.clear();
    }

    public void put(String name, String value) {
        // Null becomes an empty string, so toJson still writes the key; putting a name again
        // replaces its value but keeps its first position.
        values.put(name, value == null ? "" : value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> e : values.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
