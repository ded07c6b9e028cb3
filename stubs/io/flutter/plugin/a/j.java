/* Stand-in for the Flutter engine (not the engine): short name of MethodCall; field a = method,
 * field b = arguments. io.flutter.plugin.common.MethodCall extends it, so the two are one type. */
package io.flutter.plugin.a;

import java.util.Map;

import org.json.JSONObject;

public class j {
    public final String a;
    public final Object b;

    public j(String method, Object arguments) {
        if (method == null) {
            throw new NullPointerException("method");
        }
        this.a = method;
        this.b = arguments;
    }

    /** The arguments, whatever their type. */
    @SuppressWarnings("unchecked")
    public <T> T a() {
        return (T) b;
    }

    /** One argument by key; the arguments must be a Map or a JSONObject (null gives null). */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        if (b == null) {
            return null;
        } else if (b instanceof Map) {
            return (T) ((Map<?, ?>) b).get(key);
        } else if (b instanceof JSONObject) {
            Object v = ((JSONObject) b).opt(key);
            return (T) (v == JSONObject.NULL ? null : v);
        }
        throw new ClassCastException("arguments are not a map: " + b.getClass().getName());
    }

    /** Whether the arguments hold that key. */
    public boolean c(String key) {
        if (b == null) {
            return false;
        } else if (b instanceof Map) {
            return ((Map<?, ?>) b).containsKey(key);
        } else if (b instanceof JSONObject) {
            return ((JSONObject) b).has(key);
        }
        throw new ClassCastException("arguments are not a map: " + b.getClass().getName());
    }
}
