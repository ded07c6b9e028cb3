package com.bytedance.flutter.vessel.monitor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.route.LifecycleState;
import com.bytedance.flutter.vessel.utils.RouteUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vessel's own monitoring: page state changes, time from page creation to its first frame, Dart
 * error counts, and events sent from Dart on "vessel/monitor". Everything goes to the IMonitor set
 * by the host; with none set, events are dropped.
 */
public class VesselMonitor {

    public static final String SERVICE_PAGE_STATE = "vessel_page_state";
    public static final String SERVICE_PAGE_FP = "vessel_page_first_frame";
    public static final String SERVICE_DART_ERROR = "vessel_dart_error";

    private static final VesselMonitor INSTANCE = new VesselMonitor();

    private volatile IMonitor mMonitor;
    /** Creation time (uptime ms) of pages whose first frame has not been reported yet. */
    private final Map<String, Long> mPageCreateTimes = new ConcurrentHashMap<>();
    private int mErrorCount;

    private VesselMonitor() {
    }

    public static VesselMonitor getInstance() {
        return INSTANCE;
    }

    public void setMonitor(IMonitor monitor) {
        mMonitor = monitor;
    }

    public IMonitor getMonitor() {
        return mMonitor;
    }

    public void dispatchMonitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extraLog) {
        IMonitor monitor = mMonitor;
        if (monitor == null || TextUtils.isEmpty(serviceName)) {
            return;
        }
        monitor.monitorEvent(serviceName, category, metric, extraLog);
    }

    /** One more Dart error in this process; the running count is reported. */
    public void sendErrorCountEvent() {
        int count;
        synchronized (this) {
            count = ++mErrorCount;
        }
        JSONObject category = new JSONObject();
        JSONObject metric = new JSONObject();
        try {
            category.put("sdk_version", VesselEnvironment.getSdkVersion());
            metric.put("error_count", count);
        } catch (JSONException e) {
            // keys and values are plain
        }
        dispatchMonitorEvent(SERVICE_DART_ERROR, category, metric, null);
    }

    public void sendPageStateEvent(String uniqueRouteName, LifecycleState state) {
        if (TextUtils.isEmpty(uniqueRouteName) || state == null) {
            return;
        }
        JSONObject category = new JSONObject();
        try {
            category.put("route", RouteUtils.getOriginRouteName(uniqueRouteName));
            category.put("state", state.getState());
        } catch (JSONException e) {
            // keys and values are plain
        }
        dispatchMonitorEvent(SERVICE_PAGE_STATE, category, null, null);
        if (state == LifecycleState.destroy) {
            mPageCreateTimes.remove(uniqueRouteName);
        }
    }

    public void notifyOnPageCreated(String uniqueRouteName) {
        if (!TextUtils.isEmpty(uniqueRouteName)) {
            mPageCreateTimes.put(uniqueRouteName, SystemClock.uptimeMillis());
        }
    }

    /** The page's first frame: reports the time since it was created, once per page. */
    public void sendPageFpEvent(String uniqueRouteName) {
        if (TextUtils.isEmpty(uniqueRouteName)) {
            return;
        }
        Long created = mPageCreateTimes.remove(uniqueRouteName);
        if (created == null) {
            return;
        }
        JSONObject category = new JSONObject();
        JSONObject metric = new JSONObject();
        try {
            category.put("route", RouteUtils.getOriginRouteName(uniqueRouteName));
            metric.put("duration", SystemClock.uptimeMillis() - created);
        } catch (JSONException e) {
            // keys and values are plain
        }
        dispatchMonitorEvent(SERVICE_PAGE_FP, category, metric, null);
    }
}
