/*
 * Follows each Fresco image request by its request id, from onRequestStart to its success, failure
 * or cancellation. A Trace kept in a concurrent map records when the request began and, if the
 * network fetch producer ran, when that fetch started and ended. Each network producer finish is
 * reported at once through FrescoMonitor.reportNetwork. The request's end removes its Trace and
 * builds the record passed to reportImageLoaded; a request whose start was never seen, or that
 * already ended, yields no record.
 */
package com.zaltano.statistics;

import android.os.SystemClock;

import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.net.TTCallerContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fresco request listener that times each image request and its network download and hands one
 * monitor record per request to FrescoMonitor (event name FrescoMonitorConst.MONITOR_IMAGE_V2, or
 * MONITOR_IMAGE_ERROR_V2 for failures). A caller context extra "ignore_monitor"="true" skips it.
 */
public class FrescoTraceListener extends BaseRequestListener {

    /**
     * Compared exactly; events from every other producer are ignored.
     */
    private static final String NETWORK_PRODUCER = "NetworkFetchProducer";

    private static final class Trace {
        final ImageRequest request;
        final Object callerContext;
        /**
         * Two clocks: uptime measures the request's duration without being disturbed by wall-clock
         * changes, and wall time gives the start_time stamp. The network times use wall time.
         */
        final long startTime = SystemClock.uptimeMillis();
        final long startWallTime = System.currentTimeMillis();
        long netStart;
        long netEnd;
        boolean fromNetwork;

        Trace(ImageRequest request, Object callerContext) {
            this.request = request;
            this.callerContext = callerContext;
        }
    }

    /**
     * Keyed by Fresco's request id. The map is concurrent so callbacks on different threads can
     * use it, and an entry lives until finish removes it.
     */
    private final Map<String, Trace> mTraces = new ConcurrentHashMap<>();

    @Override
    public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
        mTraces.put(requestId, new Trace(request, callerContext));
    }

    @Override
    public void onProducerStart(String requestId, String producerName) {
        Trace t = mTraces.get(requestId);
        if (t != null && NETWORK_PRODUCER.equals(producerName)) {
            t.fromNetwork = true;
            t.netStart = System.currentTimeMillis();
        }
    }

    @Override
    public void onProducerFinishWithSuccess(String requestId, String producerName, Map<String, String> extraMap) {
        networkDone(requestId, producerName, null, extraMap);
    }

    @Override
    public void onProducerFinishWithFailure(String requestId, String producerName, Throwable t, Map<String, String> extraMap) {
        networkDone(requestId, producerName, t, extraMap);
    }

    /**
     * Shared by the success and failure callbacks. The Trace stays in the map because the request
     * itself has not ended, and HttpRequestInfo is passed as null here.
     */
    private void networkDone(String requestId, String producerName, Throwable throwable, Map<String, String> extraMap) {
        Trace t = mTraces.get(requestId);
        if (t == null || !NETWORK_PRODUCER.equals(producerName)) {
            return;
        }
        t.netEnd = System.currentTimeMillis();
        JSONObject extra = new JSONObject();
        try {
            if (extraMap != null) {
                for (Map.Entry<String, String> e : extraMap.entrySet()) {
                    extra.put(e.getKey(), e.getValue());
                }
            }
        } catch (JSONException ignored) {
            // keys are strings: cannot happen
        }
        FrescoMonitor.reportNetwork(t.netStart, t.netEnd, url(t), null, throwable, extra);
    }

    @Override
    public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
        finish(requestId, "success", null);
    }

    @Override
    public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
        finish(requestId, "failure", throwable);
    }

    @Override
    public void onRequestCancellation(String requestId) {
        finish(requestId, "cancel", null);
    }

    /**
     * Returning true asks Fresco to build the producer extra maps, which networkDone copies into
     * the network report.
     */
    @Override
    public boolean requiresExtraMap(String requestId) {
        return true;
    }

    private void finish(String requestId, String ret, Throwable throwable) {
        // remove rather than get, so a second end callback for the same id finds nothing and
        // returns. The Trace is discarded even when ignore_monitor then skips the record.
        Trace t = mTraces.remove(requestId);
        if (t == null) {
            return;
        }
        TTCallerContext ctx = t.callerContext instanceof TTCallerContext ? (TTCallerContext) t.callerContext : null;
        if (ctx != null && "true".equals(ctx.getExtra("ignore_monitor"))) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            // Only onRequestFailure passes a throwable, so only failures get the error event name;
            // ret tells a cancellation from a success.
            info.put("event", throwable == null ? FrescoMonitorConst.MONITOR_IMAGE_V2 : FrescoMonitorConst.MONITOR_IMAGE_ERROR_V2);
            info.put("uri", url(t));
            info.put("request_id", requestId);
            info.put("result", ret);
            info.put("start_time", t.startWallTime);
            info.put("duration", SystemClock.uptimeMillis() - t.startTime);
            info.put(FrescoMonitorConst.IS_NETWORK_DOWNLOAD, t.fromNetwork);
            if (t.fromNetwork) {
                // Clamped at 0. If the fetch started but no finish arrived, netEnd is still 0;
                // with netStart 5000 that gives -5000, which is recorded as 0.
                info.put("network_duration", Math.max(0, t.netEnd - t.netStart));
            }
            if (ctx != null) {
                putIfPresent(info, FrescoMonitorConst.IMAGE_TYPE, ctx.getExtra(FrescoMonitorConst.IMAGE_TYPE));
                putIfPresent(info, FrescoMonitorConst.FILE_SIZE, ctx.getExtra(FrescoMonitorConst.FILE_SIZE));
            }
            if (throwable != null) {
                info.put("exception", String.valueOf(throwable));
            }
        } catch (JSONException ignored) {
            // keys are strings: cannot happen
        }
        FrescoMonitor.reportImageLoaded(t.request, t.callerContext, ret, url(t), info, t.fromNetwork);
    }

    private static void putIfPresent(JSONObject info, String key, String value) throws JSONException {
        if (value != null) {
            info.put(key, value);
        }
    }

    private static String url(Trace t) {
        // A missing request or source URI gives an empty string, so the uri field and the url
        // handed on are never null.
        return t.request == null || t.request.getSourceUri() == null ? "" : t.request.getSourceUri().toString();
    }
}
