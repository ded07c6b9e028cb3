/*
 * Measures, per image URL path, the time from submit to the final image or a failure, and logs it
 * as an app event while tracing is switched on. startTrace opens an entry keyed by path.
 * Request-listener callbacks map pipeline request ids to the same path, so a producer reporting a
 * cached value can mark that entry as cached. stopTrace closes the entry, fills in duration,
 * result and network type, and logs it. Two images with the same path share one entry, and a later
 * start replaces the earlier one.
 */
package com.ss.android.image.event;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.image.Image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TTImageSystraceMonitor {
    private static TTImageSystraceMonitor instance = null;

    /**
     * Maps request ids to image paths. Entries are recorded only while some trace is open at
     * request start, and they are removed on success, failure or cancellation.
     */
    private final Map<String, String> mapRequestIdToPath = new ConcurrentHashMap<>();
    /**
     * Open traces keyed by URL path; an entry stays here from startTrace until the matching
     * stopTrace.
     */
    private final Map<String, ImageSystrace> mapSystraceState = new ConcurrentHashMap<>();
    private boolean isOpenSystraceInSetting = false;
    private Pair<Long, String> mLastNetType = null;

    private TTImageSystraceMonitor() {

    }

    public static TTImageSystraceMonitor getInstance() {
        if (instance == null) {
            synchronized (TTImageSystraceMonitor.class) {
                if (instance == null) {
                    instance = new TTImageSystraceMonitor();
                }
            }
        }
        return instance;
    }

    public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
        // Request ids are recorded only while at least one trace is open, so with tracing off this
        // map stays empty.
        if (mapSystraceState.isEmpty()
                || request.getSourceUri() == null) {
            return;
        }

        final String path = request.getSourceUri().getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        mapRequestIdToPath.put(requestId, path);
    }

    public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
        mapRequestIdToPath.remove(requestId);
    }

    public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
        mapRequestIdToPath.remove(requestId);
    }

    public void onRequestCancellation(String requestId) {
        mapRequestIdToPath.remove(requestId);
    }

    public void onProducerFinishWithSuccess(String requestId, String producerName, Map<String, String> extraMap) {
        if (mapSystraceState.isEmpty()) {
            return;
        }

        final String path = mapRequestIdToPath.get(requestId);
        if (TextUtils.isEmpty(path)) {
            return;
        }

        final ImageSystrace currentSystrace = mapSystraceState.get(path);
        // Marks the trace as served from cache when any producer reports cached_value_found as
        // exactly true.
        if (currentSystrace != null && extraMap != null && extraMap.containsKey("cached_value_found")
                && "true".equals(extraMap.get("cached_value_found"))) {
            currentSystrace.is_cache = true;
        }
    }

    public void setOpenSystraceInSetting(boolean isOpenSystraceInSetting) {
        this.isOpenSystraceInSetting = isOpenSystraceInSetting;
    }

    /**
     * Needs tracing switched on and a URL with a non-empty path. The start time uses the wall
     * clock, as does the duration in stopTrace.
     */
    public void startTrace(Image image) {
        if (!isOpenSystraceInSetting) {
            return;
        }

        if (image == null || TextUtils.isEmpty(image.url)) {
            return;
        }

        final Uri uri = Uri.parse(image.url);
        final String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        ImageSystrace systrace = new ImageSystrace();
        systrace.host = uri.getHost();
        systrace.path = path;
        systrace.startTime = System.currentTimeMillis();
        systrace.format = parseImageType(image);
        mapSystraceState.put(path, systrace);
    }

    /**
     * Does not check the setting, so a trace that is already open still gets closed after tracing
     * is switched off. An image with no open trace is ignored.
     */
    public void stopTrace(Context ctx, Image image, String result) {
        if (image == null || TextUtils.isEmpty(image.url)) {
            return;
        }

        final String path = Uri.parse(image.url).getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        ImageSystrace systrace = mapSystraceState.get(path);
        if (systrace != null) {
            systrace.duration = System.currentTimeMillis() - systrace.startTime;
            systrace.result = result;
            systrace.net_state = getLastNetType(ctx);
            // The entry is removed before logging, so a second stop for the same path finds
            // nothing.
            mapSystraceState.remove(path);
            printImageSystrace(systrace);
        }
    }

    // 2: gif, 1: jpg
    private String parseImageType(Image image) {
        if (2 == image.type) {
            return "gif";
        } else if (1 == image.type) {
            return "jpg";
        } else {
            return "other";
        }
    }

    private void printImageSystrace(ImageSystrace systrace) {
        // Traces of 10 ms or less are not logged, although stopTrace has already removed them from
        // the map.
        if (systrace.duration <= 10) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("host", systrace.host);
            json.put("time", systrace.duration);
            json.put("is_cache", systrace.is_cache ? 1 : 0);
            json.put("format", systrace.format);
            json.put("net_state", systrace.net_state);
            json.put("result", systrace.result);
        } catch (Exception ignore) {
        }
        // JSON errors above are swallowed, so a partly filled object is still logged.
        AppLogNewUtils.onEventV3("ugc_image_firstframe_monitor", json);

        Logger.d("TTImageSystraceMonitor", json.toString());
        Logger.d("TTImageSystraceMonitor", "size " + mapSystraceState.size());
    }

    /**
     * Without a context the network type is none. With one, stops 4 s apart share one NetworkUtils
     * query, while a stop 12 s later queries again.
     */
    private String getLastNetType(Context ctx) {
        if (ctx == null) {
            return "none";
        }

        // reuse the cached network type for 10 seconds
        if (mLastNetType != null && SystemClock.elapsedRealtime() - mLastNetType.first < 10000) {
            return mLastNetType.second;
        } else {
            String netType = NetworkUtils.getNetworkAccessType(ctx);
            mLastNetType = new Pair<Long, String>(SystemClock.elapsedRealtime(), netType);
            return netType;
        }
    }

    /**
     * Mutable record for one trace. path is stored, but it is not part of the logged JSON.
     */
    class ImageSystrace {
        public String host;
        public String path;
        public long startTime;
        public long duration;
        public String result;
        public String format;
        public String net_state;
        public boolean is_cache;
    }
}
