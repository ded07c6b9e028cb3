/*
 * Forwards monitoring calls to an SDKMonitor and buffers reports made before initialisation. The
 * static helpers, all synchronized on the class, either append to one of three static caches while
 * sInstance is null or build a JSON payload and send it through monitorEvent. init configures the
 * SDK with common parameters copied from the given JSON, creates sInstance, then replays and
 * clears each cache while holding the same class lock. getInstance returns null until init has got
 * that far.
 */
package com.ss.android.common.slardar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.common.utility.Logger;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkSlardarMonitor implements IMonitor {

    private static final String APP_ID = "YOUR_SLARDAR_APP_ID";
    private static final String TAG = "applog_SdkSlardarMonitor";

    private final SDKMonitor mSDKMonitor;

    /**
     * Written inside the class lock in init but read without it by getInstance, hence volatile.
     */
    private static volatile SdkSlardarMonitor sInstance;

    private static String UNSUPPORT_API_SERVICE = "unsupport_api";

    private static String REGISTER_ERROR_SERVICE = "register_error";

    public static void init(@NonNull Context context, JSONObject commonParams) {
        try {

            JSONObject params = new JSONObject();

            // opt yields null for absent keys, and putting null drops the key, so missing values
            // are left out; a null commonParams throws here and is caught below.
            params.put("device_id", commonParams.opt("device_id"));
            params.put("app_version", commonParams.opt("app_version"));

            params.put("channel", commonParams.opt("channel"));
            params.put("update_version_code", commonParams.opt("update_version_code"));
            Logger.d(TAG, "init:" + params.toString());
            // Supplies no session id.
            SDKMonitorUtils.init(context.getApplicationContext(), APP_ID, params, new SDKMonitor.IGetCommonParams() {
                @Nullable
                @Override
                public String getSessionId() {
                    return null;
                }
            });

            // Same lock as the static helpers, so no report can be cached between creating
            // sInstance and the replay; replayed calls re-enter the lock and, with sInstance set,
            // send rather than cache again.
            synchronized (SdkSlardarMonitor.class) {
                sInstance = new SdkSlardarMonitor(SDKMonitorUtils.getInstance(APP_ID));

                if (sCache.size() > 0) {
                    for (DauEvent event : sCache) {
                        SdkSlardarMonitor.monitorDauEvent(event.serviceName, event.date, event.type, event.failReason, event.sessionId);
                    }
                    sCache.clear();
                }
                if (sApiCache.size() > 0) {
                    for (String api : sApiCache) {
                        SdkSlardarMonitor.monitorUnsupportApiEvent(api);
                    }
                    sApiCache.clear();
                }
                if (sErrorCache.size() > 0) {
                    for (String error : sErrorCache) {
                        SdkSlardarMonitor.monitorRegisterError(error);
                    }
                    sErrorCache.clear();
                }
            }

        } catch (Exception e) {
            // Any failure is only logged; if it happens before sInstance is set, later reports
            // keep accumulating in the caches.
            Logger.e(TAG, "initClient: e = " + e);
        }
    }

    public static SdkSlardarMonitor getInstance() {
        return sInstance;
    }

    private SdkSlardarMonitor(SDKMonitor sdkMonitor) {
        mSDKMonitor = sdkMonitor;
    }

    @Override
    public void monitorDuration(@NonNull String service, @Nullable JSONObject jsonObject, @Nullable JSONObject jsonObject1) {
        mSDKMonitor.monitorDuration(service, jsonObject, jsonObject1);
    }

    @Override
    public void monitorEvent(@NonNull String service, @Nullable JSONObject jsonObject, @Nullable JSONObject jsonObject1, @Nullable JSONObject jsonObject2) {
        mSDKMonitor.monitorEvent(service, jsonObject, jsonObject1, jsonObject2);
    }

    @Override
    public void monitorStatusAndDuration(@NonNull String service, int status, @Nullable JSONObject jsonObject, @Nullable JSONObject jsonObject1) {
        mSDKMonitor.monitorStatusAndDuration(service, status, jsonObject, jsonObject1);
    }

    @Override
    public void monitorStatusRate(@NonNull String service, int status, @Nullable JSONObject jsonObject) {
        mSDKMonitor.monitorStatusRate(service, status, jsonObject);
    }

    @Override
    public boolean getServiceSwitch(@NonNull String service) {
        return mSDKMonitor.getServiceSwitch(service);
    }

    /**
     * Unbounded buffers of reports made before init, one per helper; init empties them after
     * replaying.
     */
    private static List<DauEvent> sCache = new ArrayList<>();
    private static List<String> sApiCache = new ArrayList<>();
    private static List<String> sErrorCache = new ArrayList<>();


    /*
        监控脚本执行到不支持api的情况
     */
    public static synchronized void monitorUnsupportApiEvent(String api) {
        // Example: calling with "x" before init only caches it; after init it sends {"api":"x"}
        // under the service "unsupport_api".
        if (sInstance == null) {
            sApiCache.add(api);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("api", api);

                sInstance.monitorEvent(UNSUPPORT_API_SERVICE, jsonObject, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
        监控注册失败的错误信息
     */
    public static synchronized void monitorRegisterError(String errorContent) {
        // Before init the message is cached; afterwards it is sent as {"error": errorContent}
        // under "register_error".
        if (sInstance == null) {
            sErrorCache.add(errorContent);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("error", errorContent);

                sInstance.monitorEvent(REGISTER_ERROR_SERVICE, jsonObject, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
        事件日志，记录 dau 数据，init 之前的事件先缓存
     */
    public static synchronized void monitorDauEvent(String serviceName, long date, int type, int failReason, String session_id) {
        // The whole argument set is cached so the replay passes it unchanged; when sent,
        // serviceName becomes the service and the other four values fill the payload.
        if (sInstance == null) {
            sCache.add(new DauEvent(serviceName, date, type, failReason, session_id));
        } else {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("date", date);
                jsonObject.put("type", type);
                jsonObject.put("failReason", failReason);
                jsonObject.put("session_id", session_id);

                sInstance.monitorEvent(serviceName, jsonObject, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the arguments of one monitorDauEvent call so init can replay it.
     */
    private static class DauEvent {
        String serviceName;

        long date;

        int type;

        int failReason;

        String sessionId;

        public DauEvent(String serviceName, long date, int type, int failReason, String sessionId) {
            this.serviceName = serviceName;
            this.date = date;
            this.type = type;
            this.failReason = failReason;
            this.sessionId = sessionId;
        }
    }
}
