/* Stand-in for ALog's FormatUtils: turns a logged value (text, JSON, Bundle, Intent, throwable, thread, stack) into the line's text. */
package com.ss.android.agilelogger.utils;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * format returns "" for a null value and treats a null type as MSG. If the value does not match
 * its type, or the JSON does not parse, it falls back to String.valueOf.
 */
public final class FormatUtils {

    public enum TYPE {
        MSG, JSON, BUNDLE, INTENT, THROWABLE, BORDER, STACKTRACE, THREAD, STACKTRACE_STR
    }

    private FormatUtils() {
    }

    public static String format(TYPE type, Object obj) {
        if (obj == null) {
            return "";
        }
        if (type == null) {
            type = TYPE.MSG;
        }
        switch (type) {
            case JSON:
                return json(String.valueOf(obj));
            case BUNDLE:
                return obj instanceof Bundle ? bundle((Bundle) obj) : String.valueOf(obj);
            case INTENT:
                return obj instanceof Intent ? intent((Intent) obj) : String.valueOf(obj);
            case THROWABLE:
            case STACKTRACE_STR:
                return obj instanceof Throwable ? StackTraceUtils.getStackTraceString((Throwable) obj) : String.valueOf(obj);
            case BORDER:
                return "==== " + obj + " ====";
            case THREAD:
                if (obj instanceof Thread) {
                    Thread t = (Thread) obj;
                    return "Thread: " + t.getName() + " (id " + t.getId() + ", " + t.getState() + ")";
                }
                return String.valueOf(obj);
            case STACKTRACE:
                if (obj instanceof StackTraceElement[]) {
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement e : (StackTraceElement[]) obj) {
                        sb.append("\tat ").append(e).append('\n');
                    }
                    return sb.toString();
                }
                return String.valueOf(obj);
            case MSG:
            default:
                return String.valueOf(obj);
        }
    }

    private static String json(String text) {
        String t = text.trim();
        try {
            if (t.startsWith("{")) {
                return new JSONObject(t).toString(2);
            }
            if (t.startsWith("[")) {
                return new JSONArray(t).toString(2);
            }
        } catch (Exception ignore) {
        }
        return text;
    }

    private static String bundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder("Bundle[");
        boolean first = true;
        for (String key : bundle.keySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append(']').toString();
    }

    private static String intent(Intent intent) {
        StringBuilder sb = new StringBuilder("Intent{");
        sb.append("action=").append(intent.getAction());
        if (intent.getData() != null) {
            sb.append(", data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            sb.append(", component=").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            sb.append(", extras=").append(bundle(intent.getExtras()));
        }
        return sb.append('}').toString();
    }
}
