/*
 * Loads the event-reporting settings and keeps EventLib's report config in step with them, using a
 * lazily created singleton. initEventLib reads the cached JSON through initConfig, falls back to a
 * default report URL, and registers a delegate that supplies network type, session ID, headers,
 * common parameters and the HTTP post. Each post through that delegate also calls fetchSetting,
 * which, once the fetch interval has passed, requests new settings, applies them via resoleConfig
 * and caches them with the fetch time. resoleConfig pushes an updated Config into EventLib only
 * after init has completed; before that, initEventLib builds the first Config from the same
 * fields.
 */
package com.bytedance.article.common.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.core.event.Config;
import com.bytedance.frameworks.core.event.EventLib;
import com.ss.android.common.AbsApiThread;
import com.ss.android.http.legacy.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventConfigSetting {
    /**
     * Used both as the EventLib log type in every Config built here and as the Logger tag.
     */
    private final static String LOG_TYPE_EVENT = "event";

    private final Context mContext;

    /**
     * Set only at the end of initEventLib and read under the same instance lock by resoleConfig,
     * so it decides whether new settings go to EventLib.updateConfig.
     */
    private boolean mInited = false;
    /**
     * These fields are written by resoleConfig, possibly on the background fetch thread or a
     * posting thread, and read by the delegate on other threads. Durations and intervals are in
     * seconds and become milliseconds only when a Config is built.
     */
    private volatile List<String> mReportUrlList;
    private volatile String mSettingsUrl;
    private volatile long mFetchInterval;
    private volatile long mReportDuration;
    private volatile long mRetryBaseTime;
    private volatile long mLastFetchSettingTime;
    private volatile long mServerTime;
    /**
     * Device clock in milliseconds when the settings response arrived, stamped by
     * loadConfigFromNet; joined with mServerTime into sync_time.
     */
    private volatile long mLocalTime;
    private volatile int mOnceMaxCount;
    private volatile int mRetryCount;
    private volatile int mDisableAppLog;

    /**
     * SharedPreferences file holding the last settings "data" object and the time it was fetched,
     * written together by loadConfigFromNet.
     */
    private final static String EVENT_SETTING_CONFIG = "event_setting_config";
    private final static String EVENT_CONFIG_JSON = "event_config_json";
    private final static String EVENT_SETTING_FETCH_TIME = "event_last_setting_fetch_time";

    /**
     * Static hooks are read on every delegate call, so setting them after initEventLib still takes
     * effect.
     */
    private static ISessionIDHook sSessionIDHook;
    private static IHeaderHook sIHeaderHook;
    public static void setSessionIDHook(ISessionIDHook sessionIDHook) {
        sSessionIDHook = sessionIDHook;
    }

    public static void setHeaderHook(IHeaderHook headerHook) {
        sIHeaderHook = headerHook;
    }

    private static EventConfigSetting mInstance;
    private EventConfigSetting(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static EventConfigSetting getInstance(Context context) {
        if (mInstance == null) {
            synchronized (EventConfigSetting.class) {
                if (mInstance == null) {
                    mInstance = new EventConfigSetting(context);
                }
            }
        }
        return mInstance;
    }


    /**
     * Built-in settings endpoints, tried in order by fetchSetting when remoteRuleUrl is empty or
     * fails.
     */
    private static String[] CONFIG_URLS = {
            "https://log.collector.example/collect/applog/v3/settings/",
    };
    private boolean isInit() {
        return mInited;
    }
    /**
     * Runs at most once: a null context or an earlier completed init makes it a no-op. initConfig
     * runs first so cached values shape the first Config. With no cache, fields stay at their
     * defaults and the background fetch pushes its values once init has completed.
     */
    public synchronized void initEventLib() {
        if (mContext == null || isInit()) {
            return;
        }
        initConfig();
        // Used when neither the cache nor a fetch has supplied a report_host entry that passes
        // resoleConfig's filter.
        if (mReportUrlList == null || mReportUrlList.isEmpty()) {
            mReportUrlList = Arrays.asList("http://log.collector.example/collect/v2/app_log/");
        }
        // Non-positive cached values fall back to defaults, e.g. report_fail_base_interval 15
        // gives 15000 ms and 0 also gives 15000 ms; mRetryCount has no fallback, so with no cache
        // it is passed as 0.
        EventLib.init(mContext, new Config.Builder()
                .setLogType(LOG_TYPE_EVENT)
                .setReportMaxCount(mOnceMaxCount > 0 ? mOnceMaxCount : 100)
                .setReportRetryInterval(mRetryBaseTime > 0 ? mRetryBaseTime * 1000 : 15000)
                .setReportMaxRetryCount(mRetryCount)
                .setReportDuration(mReportDuration > 0 ? mReportDuration * 1000 : 120000)
                .setReportChannels(mReportUrlList)
                .build(), new EventLib.DefaultEventDelegateImpl() {

            // Per-delegate cache for getNetworkType; -1 means no reading has been taken yet.
            private int mLastNetworkType = -1;
            private long mLastCheckNetworkTime;
            @Override
            public int getNetworkType() {
                long currentTime = System.currentTimeMillis();
                // cache the network type for up to three seconds
                if (mLastNetworkType == -1 || currentTime - mLastCheckNetworkTime > 3000) {
                    mLastNetworkType = NetworkUtils.getNetworkType(mContext).getValue();
                    mLastCheckNetworkTime = currentTime;
                }
                return mLastNetworkType;
            }

            @Override
            public long getSessionId() {
                // Without a hook the session ID is 0.
                if (sSessionIDHook != null) {
                    return sSessionIDHook.getSessionId();
                }

                return 0L;
            }

            @Override
            public JSONObject getHeader() {
                // Returns null when no hook is set or the hook returns null. Otherwise sync_time
                // is added to the hook's own object, e.g. server 1700 and local 1705 give
                // "1700_1705".
                if (sIHeaderHook != null) {
                    JSONObject jsonObject = sIHeaderHook.getHeaderInfo();
                    if(jsonObject == null) {
                        return null;
                    }
                    if (mServerTime > 0 && mLocalTime > 0) {
                        try {
                            jsonObject.put("sync_time", String.valueOf(mServerTime) + "_" + String.valueOf(mLocalTime));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return jsonObject;
                }

                return null;
            }

            @Override
            public Map<String, String> getCommonParams() {
                // Empty names or values from the shared common params are skipped; sync_time and
                // the package name are added on top, overwriting any same-named entry.
                Map<String, String> result = new HashMap<>();
                List<BasicNameValuePair> commonParams = new ArrayList<BasicNameValuePair>();
                com.ss.android.common.util.NetworkUtils.putCommonParams(commonParams, true);
                for (BasicNameValuePair pair : commonParams) {
                    String name = pair.getName();
                    String value = pair.getValue();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        result.put(name, value);
                    }

                }
                if (mServerTime > 0 && mLocalTime > 0) {
                    result.put("sync_time", String.valueOf(mServerTime) + "_" + String.valueOf(mLocalTime));
                }
                if (mContext != null && !StringUtils.isEmpty(mContext.getPackageName())) {
                    result.put("package", mContext.getPackageName());
                }
                return result;
            }

            @Override
            public boolean executePost(final int maxSize, final String url, final byte[] data, final int compressType, final String contentType) {
                // Posts the batch (gzip for COMPRESS_TYPE_GZIP) and reports whether the collector
                // accepted it, then refreshes the settings when the fetch interval has passed.
                if (Logger.debug()) {
                    Logger.d(LOG_TYPE_EVENT, "BaseApplication.executePost:" + new String(data));
                }
                // Stays false when the post throws, so the batch counts as not sent.
                boolean sent = false;
                try {
                    sent = AbsApiThread.isApiSuccess(com.ss.android.common.util.NetworkUtils.executePost(maxSize, url, data,
                            compressType == COMPRESS_TYPE_GZIP ? NetworkUtils.CompressType.GZIP : NetworkUtils.CompressType.NONE, contentType));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every post, sent or not, in its own try so a settings failure cannot
                // change the returned result; it blocks this thread while holding the instance
                // lock.
                try {
                    fetchSetting();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return sent;
            }

            @Override
            public boolean debug() {
                // Always true, so EventLib treats the delegate as debug; log messages go to
                // Logger.d and null ones are dropped.
                return true;
            }

            @Override
            public void log(String message) {
                if (message == null) {
                    return;
                }
                Logger.d(LOG_TYPE_EVENT, message);
            }
        });
        // Set only after EventLib.init returns; if init throws, the flag stays false and a later
        // call tries again.
        mInited = true;

    }

    /**
     * With a cache, fields come from it; without one, the fetch time resets to 0 and a thread
     * calls fetchSetting. That thread blocks on the instance lock until initEventLib returns, so
     * mInited is already true when its result reaches resoleConfig. With mFetchInterval still 0,
     * (now - 0)/1000 > 0 lets the fetch run.
     */
    private void initConfig() {
        SharedPreferences sp = mContext.getSharedPreferences(EVENT_SETTING_CONFIG, Context.MODE_PRIVATE);
        String json = sp.getString(EVENT_CONFIG_JSON, null);
        mLastFetchSettingTime = sp.getLong(EVENT_SETTING_FETCH_TIME, 0);
        if (json == null || TextUtils.isEmpty(json)) {
            mLastFetchSettingTime = 0;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    fetchSetting();
                }
            }.start();
            return;
        }
        JSONObject jsonObj;
        try {
            // A parse failure is only logged; fields stay at 0 and initEventLib's builder defaults
            // apply, and with mFetchInterval at 0 the next post triggers a fetch.
            jsonObj = new JSONObject(json);
            resoleConfig(jsonObj);
        } catch (Exception e) {
            Log.e("monitor_config", "配置信息读取失败");
        }
    }

    /**
     * Each call overwrites every setting field, using its default when the key is absent. The
     * report URL list is replaced only when at least one entry passes the filter.
     */
    private synchronized void resoleConfig(JSONObject data) {
        if (data == null) {
            return;
        }
        List<String> monitorUrls = new ArrayList<String>();
        JSONArray monitorUrlArr;
        try {
            monitorUrlArr = data.optJSONArray("report_host");
            if (monitorUrlArr != null && monitorUrlArr.length() > 0) {
                int len = monitorUrlArr.length();
                for (int i = 0; i < len; i++) {
                    String url = monitorUrlArr.getString(i);
                    // Keeps an entry only if its first '.' is after position 0, e.g.
                    // "a.example/log" is kept while ".x" or "localhost" is dropped; an exception
                    // partway keeps the entries already collected.
                    if (!TextUtils.isEmpty(url) && (url.indexOf('.') > 0)) {
                        monitorUrls.add(url);
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!monitorUrls.isEmpty()) {
            mReportUrlList = monitorUrls;
        }

        // Defaults when absent: 120 s polling, 4 retries, 600 s fetch interval, 100 per report, 15
        // s retry base; both times default to now in milliseconds.
        mReportDuration = data.optLong("polling_interval", 2 * 60L);
        mRetryCount = data.optInt("max_retry_count", 4);
        mFetchInterval = data.optLong("fetch_setting_interval", 600L);
        mOnceMaxCount = data.optInt("once_max_count", 100);
        mDisableAppLog = data.optInt("disable_applog", 0);
        mRetryBaseTime = data.optLong("report_fail_base_interval", 15L);
        mServerTime = data.optLong("server_time", System.currentTimeMillis());
        mLocalTime = data.optLong("local_time", System.currentTimeMillis());
        mSettingsUrl = data.optString("remoteRuleUrl", null);

        // Before init, initEventLib builds the Config itself from these fields, so no update is
        // sent here.
        if (isInit() && mReportUrlList != null && !mReportUrlList.isEmpty()) {
            EventLib.updateConfig(new Config.Builder()
                    .setLogType(LOG_TYPE_EVENT)
                    .setReportMaxCount(mOnceMaxCount > 0 ? mOnceMaxCount : 100)
                    .setReportRetryInterval(mRetryBaseTime > 0 ? mRetryBaseTime * 1000 : 15000)
                    .setReportMaxRetryCount(mRetryCount)
                    .setReportDuration(mReportDuration > 0 ? mReportDuration * 1000 : 120000)
                    .setReportChannels(mReportUrlList)
                    .build());

        }
    }

    /**
     * Runs only once mFetchInterval seconds have passed since the last fetch. Tries remoteRuleUrl
     * first, then each built-in URL until one succeeds.
     */
    private synchronized void fetchSetting() {
        // Integer division on elapsed milliseconds: with a 600 s interval, 600.9 s since the last
        // fetch gives 600 and returns, while 601 s proceeds.
        if ((System.currentTimeMillis() - mLastFetchSettingTime)/1000 <= mFetchInterval) {
            return;
        }
        // Stamped before any request, so a round where every URL fails is not retried until the
        // interval passes again.
        mLastFetchSettingTime = System.currentTimeMillis();
        if (StringUtils.isEmpty(mSettingsUrl) || !loadConfigFromNet(mSettingsUrl)) {
            for (String url : CONFIG_URLS) {
                if (loadConfigFromNet(url)) {
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the response passes isApiSuccess and its "data" object is applied and
     * cached. Any Throwable, such as a missing "data" key, gives false.
     */
    private boolean loadConfigFromNet(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean success = false;
        String postdata;
        url = com.ss.android.common.util.NetworkUtils.addCommonParams(url, true);
        postdata = null;
        Map<String, String> params = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();
        try {
            byte[] responseByte = com.ss.android.common.util.NetworkUtils.executeRequestForGetPost(url, postdata, headerMap, params, null);
            if (responseByte != null && responseByte.length > 0) {
                String response = new String(responseByte);
                if (AbsApiThread.isApiSuccess(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    // local_time is written into "data" before it is applied and cached, so both
                    // mLocalTime and a later cache load reflect this arrival time.
                    jsonObj.getJSONObject("data").put("local_time", System.currentTimeMillis());
                    resoleConfig(jsonObj.getJSONObject("data"));
                    SharedPreferences sp = mContext.getSharedPreferences(EVENT_SETTING_CONFIG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // The fetch time and data are committed synchronously together; initConfig
                    // reads both on the next start.
                    editor.putLong(EVENT_SETTING_FETCH_TIME, System.currentTimeMillis());
                    editor.putString(EVENT_CONFIG_JSON, jsonObj.getJSONObject("data").toString());
                    editor.commit();
                    success = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The returned object gets sync_time added to it by getHeader when both times are positive.
     */
    public interface IHeaderHook {
        JSONObject getHeaderInfo();
    }

    /**
     * When no hook is set, the delegate reports session ID 0.
     */
    public interface ISessionIDHook {
        long getSessionId();
    }
}
