/*
 * Stand-in for the analytics SDK's static facade (AppLog): init starts the engine once (later
 * inits are ignored); events are recorded, queued and sent by the engine; ids come from the
 * register server stand-in and are kept in SharedPreferences. Events recorded before init are kept
 * and queued when it runs.
 */
package com.bytedance.applog;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.applog.engine.Engine;
import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.network.INetworkClient;
import com.bytedance.applog.network.RangersHttpException;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.server.ApiParamsUtil;
import com.bytedance.applog.util.EventsSender;
import com.bytedance.applog.util.SessionObserverHolder;
import com.bytedance.applog.util.TLog;
import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.common.utility.NetworkClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLog {
    private static volatile Context sContext;
    private static volatile InitConfig sConfig;
    private static volatile DeviceManager sDm;
    private static volatile Engine sEngine;
    private static final List<IDataObserver> sDataObservers = new CopyOnWriteArrayList<>();
    private static final List<IEventObserver> sEventObservers = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> sPending = new ArrayList<>();
    private static volatile IHeaderCustomTimelyCallback sHeaderCallback;
    private static volatile int sHttpMonitorPort;
    private static volatile Account sAccount;
    private static volatile long sUserId;

    public static synchronized void init(Context context, InitConfig config) {
        if (sEngine != null) {
            TLog.d("AppLog already started; init ignored");
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sConfig = config;
        Api.setClient(config.getNetworkClient() != null ? config.getNetworkClient() : new DefaultClient());
        sDm = new DeviceManager(sContext, config);
        sEngine = new Engine(sContext, config, sDm, sDataObservers);
        sEngine.setHeaderCallback(sHeaderCallback);
        synchronized (sPending) {
            for (JSONObject e : sPending) {
                sEngine.receive(e);
            }
            sPending.clear();
        }
        String did = sDm.get("device_id");
        String iid = sDm.get("install_id");
        String ssid = sDm.get("ssid");
        for (IDataObserver o : sDataObservers) {
            o.onIdLoaded(did, iid, ssid);
        }
        if (config.autoStart()) {
            sEngine.start();
        }
    }

    /** Starts the engine when init was told not to. */
    public static void start() {
        if (sEngine != null && !sConfig.autoStart()) {
            sEngine.start();
        }
    }

    public static boolean hasStarted() {
        return sEngine != null;
    }

    public static Context getContext() {
        return sContext;
    }

    public static InitConfig getInitConfig() {
        return sConfig;
    }

    public static Engine getEngine() {
        return sEngine;
    }

    private static String id(String key) {
        DeviceManager dm = sDm;
        return dm == null ? "" : dm.get(key);
    }

    public static String getDid() { return id("device_id"); }
    public static String getIid() { return id("install_id"); }
    public static String getSsid() { return id("ssid"); }
    public static String getOpenUdid() { return id("openudid"); }
    public static String getClientUdid() { return id("clientudid"); }
    public static String getUserUniqueID() { return id("user_unique_id"); }
    public static String getAid() { return sConfig != null ? sConfig.getAid() : ""; }

    public static void setUserUniqueID(String id) {
        if (sDm != null) {
            sDm.setUserUniqueId(id);
        }
    }

    public static String getUserID() {
        return String.valueOf(sUserId);
    }

    public static void setUserID(long userId) {
        sUserId = userId;
        putHeader("user_id", userId);
    }

    private static void putHeader(String key, Object value) {
        if (sDm != null) {
            sDm.put(key, value);
        }
    }

    public static JSONObject getHeader() {
        return sDm != null ? sDm.getHeader() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getHeaderValue(String key, T fallback) {
        Object v = sDm != null ? sDm.opt(key) : null;
        if (v == null || v == JSONObject.NULL) {
            return fallback;
        }
        if (fallback instanceof String && !(v instanceof String)) {
            return (T) String.valueOf(v);
        }
        try {
            return (T) v;
        } catch (ClassCastException e) {
            return fallback;
        }
    }

    /** Custom header values, kept under "custom". */
    public static void setHeaderInfo(HashMap<String, Object> custom) {
        if (sDm == null || custom == null) {
            return;
        }
        JSONObject c = sDm.opt("custom") instanceof JSONObject ? (JSONObject) sDm.opt("custom") : new JSONObject();
        try {
            for (Map.Entry<String, Object> e : custom.entrySet()) {
                c.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignored) {
        }
        putHeader("custom", c);
    }

    public static void setExternalAbVersion(String version) { putHeader("ab_sdk_version", version); }
    public static void setAppTrack(JSONObject track) { putHeader("app_track", track); }
    public static void setGoogleAid(String gaid) { putHeader("google_aid", gaid); }
    public static void setUserAgent(String ua) { putHeader("user_agent", ua); }

    public static void setAppLanguageAndRegion(String language, String region) {
        putHeader("app_language", language);
        putHeader("app_region", region);
    }

    public static void setEncryptAndCompress(boolean on) {
        Api.setCompress(on);
    }

    public static void setHttpMonitorPort(int port) { sHttpMonitorPort = port; }
    public static int getHttpMonitorPort() { return sHttpMonitorPort; }

    public static void setAccount(Account account) { sAccount = account; }
    public static Account getAccount() { return sAccount; }

    public static void setNewUserMode(Context context, boolean on) {
        context.getSharedPreferences(DeviceManager.SP_NAME, Context.MODE_PRIVATE).edit().putBoolean("new_user_mode", on).apply();
    }

    public static boolean isNewUserMode(Context context) {
        return context.getSharedPreferences(DeviceManager.SP_NAME, Context.MODE_PRIVATE).getBoolean("new_user_mode", false);
    }

    public static void addDataObserver(IDataObserver o) {
        if (o != null) {
            sDataObservers.add(o);
        }
    }

    public static void removeDataObserver(IDataObserver o) {
        sDataObservers.remove(o);
    }

    public static void removeAllDataObserver() {
        sDataObservers.clear();
    }

    public static void addEventObserver(IEventObserver o) {
        if (o != null) {
            sEventObservers.add(o);
        }
    }

    public static void addSessionHook(ISessionObserver o) {
        SessionObserverHolder.getInstance().add(o);
    }

    public static void removeSessionHook(ISessionObserver o) {
        SessionObserverHolder.getInstance().remove(o);
    }

    public static void registerHeaderCustomCallback(IHeaderCustomTimelyCallback cb) {
        sHeaderCallback = cb;
        if (sEngine != null) {
            sEngine.setHeaderCallback(cb);
        }
    }

    public static void manualActivate() {
        if (sEngine != null) {
            sEngine.manualActivate();
        }
    }

    public static void flush() {
        if (sEngine != null) {
            sEngine.flush();
        }
    }

    public static void setEventSenderEnable(boolean enable) {
        EventsSender.inst().setSenderEnable(enable);
    }

    public static void onResume(Context context) {
        onActivityResumed(context.getClass().getName(), context.hashCode());
    }

    public static void onPause(Context context) {
        onActivityPause();
    }

    public static void onActivityResumed(String activityName, int hashCode) {
        if (sEngine != null) {
            sEngine.onResume();
        }
        JSONObject params = new JSONObject();
        try {
            params.put("page_key", activityName).put("page_hash", hashCode);
        } catch (Exception ignored) {
        }
        record(item("v3", "event", "enter_page", "params", params));
    }

    public static void onActivityPause() {
        if (sEngine != null) {
            sEngine.onPause();
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        record(item("v3", "event", event, "params", params != null ? params : new JSONObject()));
        for (IEventObserver o : sEventObservers) {
            o.onEventV3(event, params);
        }
    }

    public static void onEvent(String category, String tag, String label, long value, long extValue, JSONObject extJson) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        record(item("v1", "category", category, "tag", tag, "label", label, "value", value,
                "ext_value", extValue, "params", extJson));
        for (IEventObserver o : sEventObservers) {
            o.onEvent(category, tag, label, value, extValue, extJson != null ? extJson.toString() : null);
        }
    }

    public static void onEvent(String tag) {
        onEvent("umeng", tag, null, 0, 0, null);
    }

    public static void onMiscEvent(String logType, JSONObject log) {
        if (TextUtils.isEmpty(logType) || log == null) {
            return;
        }
        JSONObject item;
        try {
            item = new JSONObject(log.toString());
            item.put("log_type", logType);
            item.put("_kind", "misc");
        } catch (Exception e) {
            return;
        }
        record(item);
    }

    private static JSONObject item(String kind, Object... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("_kind", kind);
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
            o.put("datetime", System.currentTimeMillis() / 1000);
            if (sUserId != 0) {
                o.put("user_id", sUserId);
            }
        } catch (Exception ignored) {
        }
        return o;
    }

    private static void record(final JSONObject event) {
        Engine engine = sEngine;
        if (engine == null) {
            synchronized (sPending) {
                sPending.add(event);
            }
        } else {
            engine.receive(event);
        }
        if (EventsSender.inst().isEnable()) {
            final String url = EventsSender.inst().getEtVerifyUrl();
            EventsSender.inst().send(() -> {
                JSONObject body = new JSONObject();
                try {
                    body.put("header", getHeader());
                    body.put("events", new JSONArray().put(event));
                } catch (Exception ignored) {
                }
                Api.postJson(url, body);
            });
        }
    }

    /** The url with the common parameters added. */
    public static String addCommonParams(String url, boolean post) {
        if (url == null) {
            return null;
        }
        return ApiParamsUtil.appendNetParams(sContext, getHeader(), new StringBuilder(url), post);
    }

    public static void putCommonParams(Map<String, String> params, boolean sync) {
        if (params == null) {
            return;
        }
        Uri uri = Uri.parse(addCommonParams("http://p/", true));
        for (String name : uri.getQueryParameterNames()) {
            String v = uri.getQueryParameter(name);
            if (v != null && !v.isEmpty()) {
                params.put(name, v);
            }
        }
    }

    /** The HTTP client used when the config brings none: over NetworkClient's default. */
    static final class DefaultClient implements INetworkClient {
        @Override
        public String get(String url, Map<String, String> headers) throws RangersHttpException {
            try {
                return NetworkClient.getDefault().get(url, headers, null);
            } catch (CommonHttpException e) {
                throw new RangersHttpException(e.getResponseCode(), e);
            } catch (Exception e) {
                throw new RangersHttpException(0, e);
            }
        }

        @Override
        public String post(String url, byte[] data, Map<String, String> headers) throws RangersHttpException {
            try {
                return NetworkClient.getDefault().post(url, data, headers, null);
            } catch (CommonHttpException e) {
                throw new RangersHttpException(e.getResponseCode(), e);
            }
        }

        @Override
        public String post(String url, byte[] data, String contentType) throws RangersHttpException {
            Map<String, String> h = new HashMap<>();
            h.put("Content-Type", contentType);
            return post(url, data, h);
        }

        @Override
        public String post(String url, List<android.util.Pair<String, String>> parts) throws RangersHttpException {
            try {
                return NetworkClient.getDefault().post(url, parts);
            } catch (CommonHttpException e) {
                throw new RangersHttpException(e.getResponseCode(), e);
            }
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
