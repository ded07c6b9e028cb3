/*
 * Static relay between the trace listener and the app. reportImageLoaded runs the record through
 * the hook and then the listener, while reportNetwork goes straight to the listener. Both fields
 * are volatile statics, so any thread may install them, and setting one to null turns that stage
 * off.
 */
package com.zaltano.statistics;

import android.util.Pair;

import com.bytedance.ttnet.http.HttpRequestInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Where the image monitor records go: the app's ImageTraceListener, after the optional
 * IMonitorHook has had its say (it may drop a record or add fields to it).
 */
public final class FrescoMonitor {

    private static volatile ImageTraceListener sImageTraceListener;
    private static volatile IMonitorHook sMonitorHook;

    private FrescoMonitor() {
    }

    public static void setImageTraceListener(ImageTraceListener listener) {
        sImageTraceListener = listener;
    }

    public static ImageTraceListener getImageTraceListener() {
        return sImageTraceListener;
    }

    public static void setMonitorHook(IMonitorHook hook) {
        sMonitorHook = hook;
    }

    /** A finished request: ret is "success", "failure" or "cancel". */
    static void reportImageLoaded(ImageRequest request, Object callerContext, String ret, String url,
                                  JSONObject info, boolean fromNetwork) {
        // The volatile field is read once into a local, so a concurrent set to null between the
        // check and the call cannot throw a NullPointerException.
        IMonitorHook hook = sMonitorHook;
        if (hook != null) {
            Pair<Boolean, Map<String, Object>> result = hook.onMonitorCompleted(request, callerContext, ret, info, fromNetwork);
            if (result != null) {
                // Only an explicit FALSE drops the record; a null result, a null first, or TRUE
                // let it through. The hook's fields are written into the caller's own info object,
                // replacing any key already there.
                if (Boolean.FALSE.equals(result.first)) {
                    StatLogUtils.e("monitor dropped by hook: " + url);
                    return;
                }
                if (result.second != null) {
                    for (Map.Entry<String, Object> e : result.second.entrySet()) {
                        try {
                            info.put(e.getKey(), e.getValue());
                        } catch (JSONException ignored) {
                            // a key the hook cannot add is left out
                        }
                    }
                }
            }
        }
        StatLogUtils.e("image " + ret + " " + url + " " + info);
        ImageTraceListener listener = sImageTraceListener;
        if (listener != null) {
            // isCanceled is true only for ret "cancel"; a "failure" counts as not cancelled.
            listener.onImageLoaded("cancel".equals(ret), url, info);
        }
    }

    static void reportNetwork(long requestTime, long responseTime, String url, HttpRequestInfo info,
                              Throwable throwable, JSONObject extra) {
        ImageTraceListener listener = sImageTraceListener;
        if (listener != null) {
            listener.imageNetCallBack(requestTime, responseTime, url, info, throwable, extra);
        }
    }
}
