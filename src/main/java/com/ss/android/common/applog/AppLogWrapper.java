/*
 * Maps an older static logging API onto the SDK's AppLog class. Setters called before init save
 * their values in static fields or in RegistrationHeaderHelperWrapper. init builds an InitConfig
 * from those values and the caller's UrlConfig, adds a network-client adapter, starts the SDK and
 * sets sInitGuard, after which several setters throw or refuse. Events, session hooks, config
 * listeners and header callbacks are wrapped in SDK observer types. tryWaitDeviceInit and the data
 * observer registered in init share one lock so callers can block briefly until a device id
 * exists. AB-test version strings are merged with the package-local AppLog vids before they reach
 * the SDK.
 */
package com.ss.android.common.applog;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.IEventObserver;
import com.bytedance.applog.ISessionObserver;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.UriConfig;
import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.network.INetworkClient;
import com.bytedance.applog.network.RangersHttpException;
import com.bytedance.applog.server.Api;
import com.bytedance.applog.util.SessionObserverHolder;
import com.bytedance.applog.util.TLog;
import com.bytedance.applog.util.Utils;
import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkClient;
import com.service.middleware.applog.IHeaderCustomTimelyCallback;
import com.ss.android.common.AppContext;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.slardar.SdkSlardarMonitor;
import com.ss.android.deviceregister.DeviceRegisterManagerWrapper;
import com.ss.android.deviceregister.base.AppLogConstants;
import com.ss.android.deviceregister.base.ILogDepend;
import com.ss.android.deviceregister.base.RegistrationHeaderHelper;
import com.ss.android.deviceregister.base.RegistrationHeaderHelperWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ILogDepend so device-registration code can send events through onDeviceRegisterEvent.
 * Nearly all state is static; the only instance state is the push allow-list read through the
 * sInstance singleton.
 */
@Deprecated
public class AppLogWrapper implements ILogDepend {
    private static final String TAG = "AppLogWrapper";

    public static final String UMENG_CATEGORY = "umeng";
    /**
     * 0 and 1 are the two values getAllowPushService returns.
     */
    public static final int NOT_ALLOW_PUSH_SERVICE = 0;
    public static final int ALLOW_PUSH_SERVICE = 1;

    /** 这些push是虚拟，是请求reg的时候传入的push类型 */
    public static final int MI_PUSH = 1;
    /**
     * These codes are written into the push_sdk header array by initHeader, in the order of its
     * checks.
     */
    public static final int MYSELF_PUSH = 2;
    public static final int IXINTUI_PUSH = 3;
    public static final int GETUI_PUSH = 4;
    public static final int GCM_PUSH = 5;
    public static final int UMENG_PUSH = 6;
    public static final int HW_PUSH = 7;
    public static final int MZ_PUSH = 8;
    public static final int ALIYUN_PUSH = 9;

    /**
     * Header key that the registered header callback reads, merges and writes back.
     */
    public static final String KEY_AB_SDK_VERSION = "ab_sdk_version";

    static final String KEY_APP_VERSION = "app_version";
    static final String KEY_PUSH_SDK = "push_sdk";
    static final String KEY_SIG_HASH = "sig_hash";

    /**
     * Set only by onQuit and never cleared here. Once set, getSSIDs, recordMiscLog, the image
     * hooks and getInstance all return early.
     */
    static volatile boolean sStopped = false;

    private static AppLogWrapper sInstance;
    private final static Object sLock = new Object();

    /**
     * Last AB version string sent to the SDK through setAbSDKVersion. init sends it again after
     * the SDK starts, so a value set before init still reaches the SDK.
     */
    static volatile String sAbSdkVersion;

    /**
     * Combined with AppLogConstants.isAnonymous() by OR inside init, so either one being true
     * makes the config anonymous.
     */
    private static boolean sAnonymous = false;

    private AppLogWrapper() {}

    /**
     * Only allowed before init, because init reads sAnonymous exactly once.
     */
    public static void setAnonymous(boolean anonymous) {
        if (sInitGuard) {
            throw new IllegalStateException("please call before init");
        }

        sAnonymous = anonymous;
    }

    /**
     * This call and the other monitorUnsupportApiEvent-only methods do nothing beyond reporting
     * their own name to the monitor.
     */
    public static void registerLogRequestCallback(AppLog.LogRequestTraceCallback callback) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("registerLogRequestCallback");
    }

    public static void setCollectFreeSpace(boolean collectFreeSpace, AppLog.FreeSpaceCollector collector) {
        // 去掉了通过这个函数给adpater反馈剩余空间的能力
    }

    public static void setDBNamme(String dbName) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setDBNamme");
    }

    public static void setSPName(String spName) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setSPName");
    }

    public static void setEncryptCountSPName(String spName) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setEncryptCountSPName");
    }

    public static void setHostI(String host) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setHostI");
    }

    public static void addAppCount() {
        SdkSlardarMonitor.monitorUnsupportApiEvent("addAppCount");
    }

    /**
     * Read under sLock by getAllowPushService. Nothing in this class adds to it.
     */
    private final HashSet<Integer> mAllowPushSet = new HashSet<>();

    /**
     * Starts empty, and getAllowPushListJsonStr returns it unchanged.
     */
    private String mAllowPushListJsonStr = "";

    /**
     * Supplies app name, versions, channel and aid to init, and the Context for new-user mode. It
     * may be null at init, which leads init to fall back to aid 13.
     */
    private static AppContext sAppContext;

    /**
     * Becomes true only after the SDK's init returns. Pre-init setters test it to reject late
     * calls.
     */
    private static volatile boolean sInitGuard = false;

    /**
     * Holds the observer that wakes threads blocked in tryWaitDeviceInit.
     */
    private static IDataObserver sDataObserver;

    /**
     * Created only in init. Before that, setters that check for null just keep their values in
     * statics; after init, they also change this config.
     */
    private static InitConfig sInitConfig;

    /**
     * Volatile because the SDK header callback reads whichever callback was registered last.
     */
    private static volatile IHeaderCustomTimelyCallback sIHeaderCustomTimelyCallback;

    /**
     * 一些从业务端同步过来的设置
     */
    public static void setAppContext(AppContext appContext) {
        // Passes the context on to the registration header helper and NetUtilWrapper, so headers
        // and common URL params use the same app data. It must come before init.
        TLog.d("wrapper setAppContext");
        if (sInitGuard) {
            throw new IllegalStateException("这个配置应该在Applog.init 之前设置");
        }
        sAppContext = appContext;
        RegistrationHeaderHelperWrapper.setAppContext(appContext);
        NetUtilWrapper.setAppContext(appContext);
    }

    public static void init(Context context, boolean autoActive, UrlConfig urlConfig) {
        TLog.d("wrapper init");
        // The aid comes from the first non-zero source: the registration helper, then setAppId,
        // then sAppContext, else 13. For example, helper 0, sAppId 0 and a null sAppContext give
        // InitConfig aid "13".
        int appId = RegistrationHeaderHelperWrapper.getAppId();
        if (appId == 0) {
            appId = sAppId;
        }
        if (appId == 0) {
            appId = sAppContext != null ? sAppContext.getAid() : 13;
        }
        sInitConfig = new InitConfig(String.valueOf(appId), "applogAbTest");
        sInitConfig.setAutoStart(true);
        sInitConfig.setNeedAntiCheating(sNeedAntiCheating);

        if (sAppContext != null) {
            if (!TextUtils.isEmpty(sAppContext.getAppName())) {
                sInitConfig.setAppName(sAppContext.getAppName());
            }
            if (sAppContext.getVersionCode() != 0) {
                sInitConfig.setVersionCode(sAppContext.getVersionCode());
            }
            if (sAppContext.getUpdateVersionCode() != 0) {
                sInitConfig.setUpdateVersionCode(sAppContext.getUpdateVersionCode());
            }
            // A custom version stored through the helper takes priority over the context version.
            // Helper "9.1" with context "9.0" gives "9.1". If both are empty, the version is left
            // unset.
            String customVersion = RegistrationHeaderHelperWrapper.getCustomVersion();
            if (!TextUtils.isEmpty(customVersion)) {
                sInitConfig.setVersion(customVersion);
            } else if (!TextUtils.isEmpty(sAppContext.getVersion())) {
                sInitConfig.setVersion(sAppContext.getVersion());
            }
            if (!TextUtils.isEmpty(sAppContext.getTweakedChannel())) {
                sInitConfig.setTweakedChannel(sAppContext.getTweakedChannel());
            }
            if (sAppContext.getManifestVersionCode() != 0) {
                sInitConfig.setManifestVersionCode(sAppContext.getManifestVersionCode());
            }
            if (!TextUtils.isEmpty(sAppContext.getManifestVersion())) {
                sInitConfig.setManifestVersion(sAppContext.getManifestVersion());
            }
            // A value from setReleaseBuild takes priority over the helper's release build.
            if (!TextUtils.isEmpty(sReleaseBuild)) {
                sInitConfig.setReleaseBuild(sReleaseBuild);
            } else if (!TextUtils.isEmpty(RegistrationHeaderHelperWrapper.getReleaseBuild())) {
                sInitConfig.setReleaseBuild(RegistrationHeaderHelperWrapper.getReleaseBuild());
            }
            // The context channel is used first and the helper's channel second. If both are
            // empty, no channel is set on the config.
            String channel = sAppContext.getChannel();
            if (TextUtils.isEmpty(channel)) {
                channel = RegistrationHeaderHelperWrapper.getChannel();
            }
            if (!TextUtils.isEmpty(channel)) {
                sInitConfig.setChannel(channel);
            }
        }
        sInitConfig.setNotRequestSender(RegistrationHeaderHelperWrapper.getIsNotRequestSender());
        Map<String, Object> commonHeaders = RegistrationHeaderHelperWrapper.getCommonHeaders();
        sInitConfig.putCommonHeader(commonHeaders);
        // Adapts the shared NetworkClient to the SDK's INetworkClient. CommonHttpException becomes
        // RangersHttpException with the same response code and cause.
        sInitConfig.setNetworkClient(new INetworkClient() {
            @Override
            public String get(String url, Map<String, String> headers) throws RangersHttpException {
                try {
                    return NetworkClient.getDefault().get(url, headers, null);
                } catch (Exception e) {
                    // get catches every Exception. Those that are not CommonHttpException become
                    // code 400 carrying the exception's cause, not the exception itself.
                    if (e instanceof CommonHttpException) {
                        CommonHttpException ce = (CommonHttpException) e;
                        throw new RangersHttpException(ce.getResponseCode(), ce.getCause());
                    }
                    throw new RangersHttpException(400, e.getCause());
                }
            }

            @Override
            public String post(String url, byte[] data, Map<String, String> headers) throws RangersHttpException {
                // The post variants translate only CommonHttpException; any other unchecked
                // exception passes through unchanged.
                try {
                    return NetworkClient.getDefault().post(url, data, headers, null);
                } catch (CommonHttpException e) {
                    throw new RangersHttpException(e.getResponseCode(), e.getCause());
                }
            }

            @Override
            public String post(String url, byte[] data, String contentType) throws RangersHttpException {
                // Content-Type is added only when non-empty. The call then goes to the header-map
                // post so failures are translated the same way.
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty(contentType)) {
                    headers.put("Content-Type", contentType);
                }

                return post(url, data, headers);
            }

            @Override
            public String post(String url, List<Pair<String, String>> parts) throws RangersHttpException {
                try {
                    return NetworkClient.getDefault().post(url, parts);
                } catch (CommonHttpException e) {
                    throw new RangersHttpException(e.getResponseCode(), e.getCause());
                }
            }
        });
        boolean isAnonymous = AppLogConstants.isAnonymous();
        sInitConfig.setAnonymous(sAnonymous | isAnonymous);
        sInitConfig.setLocalTest(DeviceRegisterManagerWrapper.isLocalTest());
        String appVersionMinor = DeviceRegisterManagerWrapper.getAppVersionMinor();
        if (!TextUtils.isEmpty(appVersionMinor)) {
            sInitConfig.setVersionMinor(appVersionMinor);
        }

        String registerUrl;
        // Only the first register URL is used. A null or empty array, or an empty first entry,
        // selects the built-in default; ["", "x"] also gives the default.
        if (urlConfig.mDeviceRegisterUrl == null || urlConfig.mDeviceRegisterUrl.length <= 0
                || TextUtils.isEmpty(urlConfig.mDeviceRegisterUrl[0])) {
            registerUrl = "https://ib.snssdk.com/service/2/device_register/";
        } else {
            registerUrl = urlConfig.mDeviceRegisterUrl[0];
        }
        UriConfig uriConfig = new UriConfig();
        // The active, send, settings and timely URLs are passed through as given, including null.
        uriConfig
                .setRegisterUri(registerUrl)
                .setActiveUri(urlConfig.mAppActiveUrl)
                .setSendUris(urlConfig.mApplogURL)
                .setSettingUri(urlConfig.mApplogSettingsUrl)
                .setRealUris(urlConfig.mApplogTimelyUrl);
        sInitConfig.setUriConfig(uriConfig);
        sInitConfig.setAutoActive(autoActive);

        // Once the SDK has started, any AB version stored earlier is sent again. In modes 1 and 2
        // it is merged again, which changes nothing because the merge works on a set.
        com.bytedance.applog.AppLog.init(context, sInitConfig);
        setAbSDKVersion(sAbSdkVersion);

        // If the SDK init throws, this line is not reached, and the pre-init setters stay usable.
        sInitGuard = true;

        TLog.i("bdtracker init!", null);

        // Fires when a non-empty device id is loaded locally or received from the server. It wakes
        // threads in tryWaitDeviceInit and marks the wait as done so later calls return at once.
        sDataObserver = new IDataObserver() {
            @Override
            public void onIdLoaded(String deviceId, String installId, String ssid) {
                // 拿到设备ID后唤醒tryWaitDeviceInit中的等待
                if (!TextUtils.isEmpty(deviceId)) {
                    synchronized (sLogConfigLockWrapper) {
                        try {
                            // notifyAll must be called while holding sLogConfigLockWrapper's
                            // monitor, or it throws IllegalMonitorStateException.
                            sLogConfigLockWrapper.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Set after the lock is released. The field is volatile, so a later
                    // tryWaitDeviceInit sees it.
                    sLogConfigInitedWrapper = true;
                }
            }

            @Override
            public void onRemoteIdGet(
                    boolean b, String s, String deviceId, String installId, String ssid, String s3, String s4) {
                if (!TextUtils.isEmpty(deviceId)) {
                    synchronized (sLogConfigLockWrapper) {

                        try {
                            sLogConfigLockWrapper.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sLogConfigInitedWrapper = true;
                }
            }

            @Override
            public void onRemoteConfigGet(boolean isNewUser, JSONObject config) {}

            @Override
            public void onRemoteAbConfigGet(boolean b, JSONObject config) {}
        };
        com.bytedance.applog.AppLog.addDataObserver(sDataObserver);
    }

    /**
     * These flags default to true and are read only by initHeader. setPushCustomValues changes
     * every flag except sMyPushInclude.
     */
    private static boolean sMiPushInclude = true;
    private static boolean sMyPushInclude = true;
    private static boolean sUmengPushInclude = true;
    private static boolean sHwPushInclude = true;
    private static boolean sMzPushInclude = true;
    private static boolean sAliyunPushInclude = true;

    /**
     * 一些push设置
     */
    @Deprecated
    public static int getAllowPushService(final int pushService) {
        TLog.d("wrapper getAllowPushService");
        // Returns 0 until getInstance has created the singleton. After that, it returns 1 only for
        // codes in mAllowPushSet.
        final AppLogWrapper appLog = sInstance;
        synchronized (sLock) {
            if (appLog == null) {
                return 0;
            }
            return appLog.mAllowPushSet.contains(pushService) ? 1 : 0;
        }
    }

    @Deprecated
    public static void setPushCustomValues(
            boolean miPush, boolean umengPush, boolean hwPush, boolean mzPush, boolean aliyunPush) {
        TLog.d("wrapper setPushCustomValues");
        // Only changes what initHeader will write next. Headers built earlier are not updated.
        sMiPushInclude = miPush;
        sUmengPushInclude = umengPush;
        sHwPushInclude = hwPush;
        sMzPushInclude = mzPush;
        sAliyunPushInclude = aliyunPush;
    }

    @Deprecated
    public static void setMyPushIncludeValues(boolean include) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setMyPushIncludeValues");
    }

    @Deprecated
    public static void setAllowPushService(final int pushService, final int value) {
        SdkSlardarMonitor.monitorUnsupportApiEvent("setAllowPushService");
    }

    public static void setHttpMonitorPort(int port) {
        com.bytedance.applog.AppLog.setHttpMonitorPort(port);
    }

    public static void setAppTrack(JSONObject appTrackInfo) {
        TLog.d("wrapper setAppTrack");
        com.bytedance.applog.AppLog.setAppTrack(appTrackInfo);
    }

    /**
     * 获取真实的SSID
     */
    public static void getSSIDs(Map<String, String> ssids) {
        TLog.d("wrapper getSSIDs");
        // After onQuit the map is left untouched. Otherwise the four keys are written with
        // whatever the SDK currently holds.
        synchronized (sLock) {
            if (sStopped) {
                return;
            }
        }
        String installId = com.bytedance.applog.AppLog.getIid();
        String deviceId = com.bytedance.applog.AppLog.getDid();
        String openUDID = com.bytedance.applog.AppLog.getOpenUdid();
        String clientUDID = com.bytedance.applog.AppLog.getClientUdid();
        ssids.put("install_id", installId);
        ssids.put("device_id", deviceId);
        ssids.put("openudid", openUDID);
        ssids.put("clientudid", clientUDID);
    }

    @Deprecated
    public static void setCustomerHeader(final Bundle customerHeader) {
        TLog.d("wrapper setCustomerHeader");
        // A null or empty Bundle is ignored. Entries are copied as-is into a map for the SDK, and
        // any Throwable is swallowed, so a failure just leaves the header unchanged.
        if (customerHeader == null || customerHeader.size() <= 0) {
            return;
        }
        try {
            HashMap<String, Object> headers = new HashMap<>();
            for (String key : customerHeader.keySet()) {
                headers.put(key, customerHeader.get(key));
            }
            com.bytedance.applog.AppLog.setHeaderInfo(headers);
        } catch (Throwable e) {
        }
    }

    @Deprecated
    public static String getInstallId() {
        TLog.d("wrapper getInstallId");
        return com.bytedance.applog.AppLog.getIid();
    }

    private static String sSessionKey = "";

    @Deprecated
    public static void setSessionKey(String sessionKey) {
        // Only stored and returned by getSessionKey. It is never passed to the SDK here.
        sSessionKey = sessionKey;
    }

    @Deprecated
    public static String getSessionKey() {
        return sSessionKey;
    }

    private static int sAppId = 0;

    public static int getAppId() {
        TLog.d("wrapper getAppId");
        // Parses the SDK aid. An empty aid gives 0, and a non-numeric aid makes Integer.valueOf
        // throw NumberFormatException.
        return TextUtils.isEmpty(com.bytedance.applog.AppLog.getAid()) ? 0
                : Integer.valueOf(com.bytedance.applog.AppLog.getAid());
    }

    public static void setAppId(int appId) {
        // Read only by init, and only when the registration helper reports aid 0.
        sAppId = appId;
    }

    public static String getUserId() {
        return com.bytedance.applog.AppLog.getUserID();
    }

    public static String getRomInfo() {
        SdkSlardarMonitor.monitorUnsupportApiEvent("getRomInfo");
        return "";
    }

    @Deprecated
    public static String getClientId() {
        TLog.d("wrapper getClientId");
        return com.bytedance.applog.AppLog.getClientUdid();
    }

    @Deprecated
    public static String getServerDeviceId() {
        TLog.d("wrapper getServerDeviceId");
        return com.bytedance.applog.AppLog.getDid();
    }

    public static long getLastActiveTime() {
        SdkSlardarMonitor.monitorUnsupportApiEvent("getLastActiveTime");
        return 0;
    }

    public static boolean isBadDeviceId(String id) {
        // True when DeviceManager.checkId rejects the id.
        return !DeviceManager.checkId(id);
    }

    public static int getHttpMonitorPort() {
        return com.bytedance.applog.AppLog.getHttpMonitorPort();
    }

    public static String getVersion(Context context) {
        TLog.d("wrapper getVersion");
        // The context argument is ignored. The value comes from the SDK header's app_version, or
        // "" if it is absent.
        return com.bytedance.applog.AppLog.getHeaderValue(KEY_APP_VERSION, "");
    }

    @Deprecated
    public static void setDefaultUserAgent(String userAgent) {
        com.bytedance.applog.AppLog.setUserAgent(userAgent);
    }

    public static void setUserId(long userId) {
        com.bytedance.applog.AppLog.setUserID(userId);
    }

    @Deprecated
    public static void setGoogleAId(String gaid) {
        TLog.d("wrapper setGoogleAId");
        // Updates the InitConfig when init has run, and always forwards the value to the SDK.
        if (sInitConfig != null) {
            sInitConfig.setGoogleAid(gaid);
        }
        com.bytedance.applog.AppLog.setGoogleAid(gaid);
    }

    public static void setAppLanguageAndRegion(String appLanguage, String appRegion) {
        if (sInitConfig != null) {
            sInitConfig.setLanguage(appLanguage);
            sInitConfig.setRegion(appRegion);
        }
        com.bytedance.applog.AppLog.setAppLanguageAndRegion(appLanguage, appRegion);
    }

    @Deprecated
    public static void setChannel(final String channel) {
        // Must run before init, since init reads the helper's channel only as a fallback for an
        // empty context channel.
        if (sInitGuard) {
            throw new IllegalStateException("setChannel 必须在 init 之前调用");
        }
        RegistrationHeaderHelperWrapper.setChannel(channel);
    }

    private static String sCustomVersion;

    public static void setCustomVersion(String customVersion) {
        TLog.d("wrapper setCustomVersion");
        // init reads the helper copy, so calling this after init changes only the stored values
        // and the getter.
        sCustomVersion = customVersion;
        RegistrationHeaderHelperWrapper.setCustomVersion(customVersion);
    }

    public static String getCustomVersion() {
        TLog.d("wrapper getCustomVersion");
        return sCustomVersion;
    }

    private static String sReleaseBuild;

    public static void setReleaseBuild(String releaseBuild) {
        TLog.d("wrapper setReleaseBuild");
        sReleaseBuild = releaseBuild;
        // Unlike setChannel, this is accepted after init and also patches the live config.
        if (sInitConfig != null) {
            sInitConfig.setReleaseBuild(releaseBuild);
        }
    }

    /**
     * 获取全局Session状态信息监听
     */
    @Deprecated
    public static void setSessionHook(AppLog.ILogSessionHook sessionHook) {
        TLog.d("wrapper setSessionHook");
        addSessionHook(sessionHook);
    }

    /**
     * Maps each legacy hook to the observer created for it, so removeSessionHook can hand the SDK
     * the same observer instance.
     */
    private static ConcurrentHashMap<AppLog.ILogSessionHook, ISessionObserver> sSessionHookMap = new ConcurrentHashMap<>();

    /**
     * Counts batch callbacks across all wrapped hooks and resets once per round of observers. With
     * 3 observers, the third call resets it to 0 and, in mode 2, processes impressions once.
     */
    private static volatile int sBatchNotifyCount = 0;

    public static void addSessionHook(AppLog.ILogSessionHook sessionHook) {
        TLog.d("wrapper addSessionHook");
        if (sessionHook == null) {
            return;
        }
        final AppLog.ILogSessionHook hook = sessionHook;
        ISessionObserver observer = new ISessionObserver() {
            @Override
            public void onSessionStart(long l, String s) {
                hook.onLogSessionStart(l);
            }

            @Override
            public void onSessionTerminate(long l, String s, JSONObject jsonObject) {
                hook.onLogSessionTerminate(l, s, jsonObject);
            }

            @Override
            public void onSessionBatchEvent(long l, String s, JSONObject jsonObject) {
                hook.onLogSessionBatchEvent(l, s, jsonObject);
                sBatchNotifyCount++;
                // Compares against the size held by SessionObserverHolder, which is not updated
                // from here.
                if (sBatchNotifyCount >= SessionObserverHolder.getInstance().getObserverSize()) {
                    sBatchNotifyCount = 0;
                    // 达到上限的通知进行回调虚拟标清理
                    if (2 == AppLog.sMode) {
                        DBHelper.handleImpression(
                                jsonObject, DBHelper.sNewVersionAddedImpressions, DBHelper.sOldVersionAddedImpressions);
                    }
                }
            }
        };
        sSessionHookMap.put(sessionHook, observer);
        com.bytedance.applog.AppLog.addSessionHook(observer);
    }

    public static void removeSessionHook(AppLog.ILogSessionHook sessionHook) {
        TLog.d("wrapper removeSessionHook");
        if (sessionHook == null) {
            return;
        }
        // The mapping is dropped from sSessionHookMap on removal.
        com.bytedance.applog.AppLog.removeSessionHook(sSessionHookMap.remove(sessionHook));
    }

    /**
     * Of the config, only the encrypt switch is applied. A false event-v3 or recovery switch is
     * reported through TLog.ysnp and is not rejected.
     */
    public static void setLogEncryptConfig(AppLog.ILogEncryptConfig logEncryptConfig) {
        TLog.d("wrapper setLogEncryptConfig");
        if (sInitGuard) {
            throw new IllegalStateException("这个配置应该在Applog.init 之前设置");
        }
        if (logEncryptConfig == null) {
            return;
        }
        if (!logEncryptConfig.getEventV3Switch()) {
            TLog.ysnp(new RuntimeException("不支持getEventV3Switch为false的方式"));
        }
        if (!logEncryptConfig.getRecoverySwitch()) {
            TLog.ysnp(new RuntimeException("不支持getRecoverySwitch为false的方式"));
        }
        com.bytedance.applog.AppLog.setEncryptAndCompress(logEncryptConfig.getEncryptSwitch());
    }

    public static void setCustomInfo(AppLog.ICustomInfo customInfo) {
        TLog.d("wrapper setCustomInfo");
        // Only the pre-init guard is enforced; customInfo itself is not used.
        if (sInitGuard) {
            throw new IllegalStateException("这个配置应该在Applog.init 之前设置");
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("setCustomInfo");
    }

    /**
     * Sends an event down the v3 or legacy path. is_double and ctx are not used. For example,
     * ext_json {"_event_v3":1,"a":2} becomes onEventV3(tag, {"a":2}); without the marker, the
     * legacy call receives category, tag, label and values.
     */
    public static void onEvent(
            Context ctx,
            String category,
            String tag,
            String label,
            long value,
            long ext_value,
            boolean is_double,
            JSONObject ext_json) {
        TLog.d("wrapper onEvent");
        boolean v3 = false;
        int kIsEventV3 = 1;
        // The copy lets the marker keys be removed without changing the caller's JSONObject.
        JSONObject ext_json_copy = AppLogNewUtils.copyJson(ext_json);
        // optInt returns 0 when the key is absent, so only an explicit 1 selects v3.
        if (ext_json_copy != null && ext_json_copy.optInt("_event_v3") == kIsEventV3) {
            v3 = true;
            ext_json_copy.remove("_event_v3");
            ext_json_copy.remove("event_v3_reserved_field_time_stamp");
            ext_json_copy.remove("ab_sdk_version");
        }
        if (v3) {
            com.bytedance.applog.AppLog.onEventV3(tag, ext_json_copy);
        } else {
            // The legacy path receives the caller's original ext_json, not the copy.
            com.bytedance.applog.AppLog.onEvent(category, tag, label, value, ext_value, ext_json);
        }
    }

    // Implement ILogDepend
    @Override
    public void onDeviceRegisterEvent(
            Context ctx,
            String category,
            String tag,
            String label,
            long value,
            long extValue,
            JSONObject contentJson) {
        // Device-registration events always take the legacy path, unless contentJson carries the
        // v3 marker.
        onEvent(ctx, category, tag, label, value, extValue, false, contentJson);
    }

    public static void onEvent(
            Context ctx,
            String category,
            String tag,
            String label,
            long value,
            long ext_value,
            JSONObject ext_json) {
        onEvent(ctx, category, tag, label, value, ext_value, false, ext_json);
    }

    public static void onEvent(
            Context ctx, String category, String tag, String label, long value, long ext_value, boolean is_double) {
        onEvent(ctx, category, tag, label, value, ext_value, is_double, null);
    }

    public static void onEvent(
            Context ctx, String category, String tag, String label, long value, long ext_value) {
        onEvent(ctx, category, tag, label, value, ext_value, false, null);
    }

    /**
     * The short overloads fill in UMENG_CATEGORY, zero values and no extra JSON.
     */
    public static void onEvent(Context ctx, String tag, String label) {
        onEvent(ctx, UMENG_CATEGORY, tag, label, 0, 0, false, null);
    }

    public static void onEvent(Context ctx, String tag) {
        onEvent(ctx, UMENG_CATEGORY, tag, null, 0, 0, false, null);
    }

    public static void recordMiscLog(Context ctx, String logType, JSONObject log) {
        TLog.d("recordMiscLog");
        // Nothing is sent after onQuit, or when logType is empty or log is null or has no keys.
        if (sStopped) {
            return;
        }
        if (TextUtils.isEmpty(logType) || null == log || log.length() <= 0) {
            return;
        }

        com.bytedance.applog.AppLog.onMiscEvent(logType, log);
    }

    @Deprecated
    public static void onImageSuccess() {
        // After onQuit these image hooks return without even reporting to the monitor.
        if (sStopped) {
            return;
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("onImageSuccess");
    }

    @Deprecated
    public static void onImageFailure() {
        if (sStopped) {
            return;
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("onImageFailure");
    }

    @Deprecated
    public static void onImageFailure(String uri, int error, int timeIntervalMs) {
        if (sStopped) {
            return;
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("onImageFailure url");
    }

    @Deprecated
    public static void onImageSample(String type, int duration, long size) {
        if (sStopped) {
            return;
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("onImageSample");
    }

    @Deprecated
    public static void onImageSample(
            String type, long size, long duration, int error, String apiType, Throwable cancellation) {
        if (sStopped) {
            return;
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("onImageSample");
    }

    public static void onNetConfigUpdate(JSONObject respMetaInfo, boolean isApiTask) {
        TLog.d("onNetConfigUpdate");
        return;
    }

    public static void setAliYunHanlder(IAliYunHandler handler) {
        TLog.d("setAliYunHanlder");
        if (sInitGuard) {
            // After init this only logs an error. Before init, the handler is applied only if
            // sInitConfig already exists.
            TLog.e("setAliYunHanlder 需要在初始化前调用", null);
            return;
        }
        if (sInitConfig != null) {
            sInitConfig.setAliyunUdid(handler.getCloudUUID());
        }
    }

    /**
     * The monitor shared by tryWaitDeviceInit and the data observer that init registers.
     */
    private static final Object sLogConfigLockWrapper = new Object();

    /**
     * Once true, tryWaitDeviceInit returns at once. It is set by the observer, or after any single
     * wait ends.
     */
    private static volatile boolean sLogConfigInitedWrapper = false;

    /**
     * Blocks for at most about 1500 ms until a device id exists. If no id arrives, the first call
     * returns after the timeout and every later call returns immediately because the flag is now
     * set.
     */
    public static void tryWaitDeviceInit() {
        if (!TextUtils.isEmpty(com.bytedance.applog.AppLog.getDid())) {
            return;
        }
        synchronized (sLogConfigLockWrapper) {
            if (sLogConfigInitedWrapper) {
                return;
            }
            // Checks again under the lock, because the id may have arrived after the unlocked
            // check and before the lock was taken.
            if (!TextUtils.isEmpty(com.bytedance.applog.AppLog.getDid())) {
                return;
            }
            try {
                // wait releases the monitor so the observer can enter and notify. An interrupt
                // just ends the wait early.
                sLogConfigLockWrapper.wait(1500);
            } catch (Exception ex) {
            }
            sLogConfigInitedWrapper = true;
        }
    }

    public static int checkHttpRequestException(Throwable throwable, String[] urlFilter) {
        TLog.d("checkHttpRequestException");
        // The throwable and the filters are not examined; the result is always 1.
        return 1;
    }

    public static String addCommonParams(String urlStr, boolean first) {
        TLog.d("addCommonParams");
        // NetUtilWrapper got its context from setAppContext, so that should be called first.
        return NetUtilWrapper.addCommonParams(urlStr, first);
    }

    public static void appendCommonParams(StringBuilder urlSb, boolean hasQuestionMark) {
        TLog.d("appendCommonParams");
        NetUtilWrapper.appendCommonParams(urlSb, hasQuestionMark);
    }

    public static boolean getDebugNetError() {
        TLog.d("getDebugNetError");
        return false;
    }

    public static void reportNetError(Throwable t, String tag, String reportJson) {
        TLog.d("reportNetError");
        return;
    }

    public static void onQuit() {
        SdkSlardarMonitor.monitorUnsupportApiEvent("onQuit");
        TLog.d("onQuit");
        // Only the first call sets the stop flag and flushes the SDK. Both happen under sLock, so
        // a concurrent getInstance sees either no stop or a stop after the flush was started.
        synchronized (sLock) {
            if (sStopped) {
                return;
            }
            sStopped = true;
            com.bytedance.applog.AppLog.flush();
        }
    }

    public static void onResume(Context context) {
        TLog.d("no need to call onResume");
    }

    /**
     * Only the overloads that take an activity name forward to the SDK. The activity id is
     * forwarded on resume but ignored on pause.
     */
    public static void onResume(Context context, String activityName, int activityId) {
        com.bytedance.applog.AppLog.onActivityResumed(activityName, activityId);
        TLog.d("no need to call onResume");
    }

    public static void onPause(Context context) {
        TLog.d("no need to call onPause");
    }

    public static void onPause(Context context, String activityName, int activityId) {
        com.bytedance.applog.AppLog.onActivityPause();
        TLog.d("no need to call onPause");
    }

    public static void onActivityCreate(Context context) {
        TLog.d("no need to call onActivityCreate");
    }

    public static void onActivityCreate(String term) {
        TLog.d("no need to call onActivityCreate");
    }

    public static AppLogWrapper getInstance() {
        // The check throws only in debug builds. In release builds, a call before init still
        // creates the singleton.
        if (!sInitGuard && Logger.debug()) {
            throw new RuntimeException("getInstance不能在init之前调用");
        }
        final AppLogWrapper oldInst;
        synchronized (sLock) {
            if (sStopped) {
                return null;
            }
            if (sInstance == null) {
                sInstance = new AppLogWrapper();
                if (Logger.debug()) {
                    Logger.d(
                            "Process",
                            " AppLog = " + sInstance.toString() + " pid = "
                                    + String.valueOf(android.os.Process.myPid()));
                }
            }
            // The reference is captured under the lock so the caller gets the same instance the
            // lock protected. After onQuit the result is null.
            oldInst = sInstance;
        }
        return oldInst;
    }

    /**
     * Builds push_sdk from the include flags, in the order 1, 2, 6, 7, 8, 9 when all are set, and
     * then lets RegistrationHeaderHelper fill the rest. A JSON error skips only push_sdk, and the
     * helper's result is returned.
     */
    private boolean initHeader(final JSONObject header, final Context context) {
        TLog.d("initHeader");
        try {
            JSONArray pushSdk = new JSONArray();
            if (sMiPushInclude) {
                pushSdk.put(MI_PUSH);
            }
            if (sMyPushInclude) {
                pushSdk.put(MYSELF_PUSH);
            }
            if (sUmengPushInclude) {
                pushSdk.put(UMENG_PUSH);
            }
            if (sHwPushInclude) {
                pushSdk.put(HW_PUSH);
            }
            if (sMzPushInclude) {
                pushSdk.put(MZ_PUSH);
            }
            if (sAliyunPushInclude) {
                pushSdk.put(ALIYUN_PUSH);
            }
            header.put(KEY_PUSH_SDK, pushSdk);
        } catch (Exception ignored) {
        }
        return RegistrationHeaderHelper.getHeader(context, header);
    }

    public static JSONObject getHeaderCopy() {
        TLog.d("getHeaderCopy");
        return com.bytedance.applog.AppLog.getHeader();
    }

    @Deprecated
    public static void setConfigUpdateListener(AppLog.ConfigUpdateListener configUpdateListener) {
        TLog.d("setConfigUpdateListener");
        // A null listener makes the SDK call removeAllDataObserver instead of registering an
        // observer.
        if (configUpdateListener == null) {
            com.bytedance.applog.AppLog.removeAllDataObserver();
            return;
        }

        final AppLog.ConfigUpdateListener listener = configUpdateListener;

        // Each call adds one more observer, and earlier ones stay. A local id load maps to
        // onConfigUpdate; all three remote callbacks map to onRemoteConfigUpdate with their
        // changed flag.
        IDataObserver observer = new IDataObserver() {
            @Override
            public void onIdLoaded(final String deviceId, final String installId, final String ssid) {
                listener.onConfigUpdate();
            }

            @Override
            public void onRemoteIdGet(
                    final boolean changed,
                    final String privateId,
                    final String deviceId,
                    final String installId,
                    final String ssid,
                    final String bdDeviceId,
                    final String udid) {
                listener.onRemoteConfigUpdate(changed);
            }

            @Override
            public void onRemoteConfigGet(final boolean changed, final JSONObject message) {
                listener.onRemoteConfigUpdate(changed);
            }

            @Override
            public void onRemoteAbConfigGet(final boolean changed, final JSONObject config) {
                listener.onRemoteConfigUpdate(changed);
            }
        };

        com.bytedance.applog.AppLog.addDataObserver(observer);
    }

    public static void setConfigUpdateListener(AppLog.ConfigUpdateListenerEnhanced configUpdateListener) {
        TLog.d("setConfigUpdateListener");
        if (configUpdateListener == null) {
            com.bytedance.applog.AppLog.removeAllDataObserver();
            return;
        }

        final AppLog.ConfigUpdateListenerEnhanced listener = configUpdateListener;

        // Same mapping as the listener version above, for the enhanced listener type.
        IDataObserver observer = new IDataObserver() {
            @Override
            public void onIdLoaded(final String deviceId, final String installId, final String ssid) {
                listener.onConfigUpdate();
            }

            @Override
            public void onRemoteIdGet(
                    final boolean changed,
                    final String privateId,
                    final String deviceId,
                    final String installId,
                    final String ssid,
                    final String bdDeviceId,
                    final String udid) {
                listener.onRemoteConfigUpdate(changed);
            }

            @Override
            public void onRemoteConfigGet(final boolean changed, final JSONObject message) {
                listener.onRemoteConfigUpdate(changed);
            }

            @Override
            public void onRemoteAbConfigGet(final boolean changed, final JSONObject config) {
                listener.onRemoteConfigUpdate(changed);
            }
        };

        com.bytedance.applog.AppLog.addDataObserver(observer);
    }

    public static String genSession() {
        TLog.d("genSession");
        return UUID.randomUUID().toString();
    }

    public static boolean isValidUDID(String udid) {
        TLog.d("isValidUDID");
        return Utils.isValidUDID(udid);
    }

    public static String packJsonObject(JSONObject obj) {
        TLog.d("packJsonObject");
        // A null or key-less object gives null, the same as packString on empty input.
        if (obj == null || obj.length() == 0) {
            return null;
        }
        return packString(obj.toString());
    }

    public static String packString(String str) {
        TLog.d("packString");
        // Empty or null input gives null. Any exception during encoding also ends in null.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            byte[] data = str.getBytes("UTF-8");
            for (int i = 0, n = data.length; i < n; i++) {
                // The cast keeps only the low 8 bits of the XOR result. XOR undoes itself, so
                // Base64-decoding and applying the same XOR restores the UTF-8 bytes.
                data[i] = (byte) (data[i] ^ 0xffffff9d);
            }
            return Base64.encodeToString(data, 10); // flags URL_SAFE, NO_WRAP
        } catch (Exception e) {
        }
        return null;
    }

    public static String getSigHash(Context ctx) {
        TLog.d("getSigHash");
        return com.bytedance.applog.AppLog.getHeaderValue(KEY_SIG_HASH, "");
    }

    public JSONObject getTimeSync() {
        TLog.d("getTimeSync");
        // Returns the shared Api.mTimeSync object directly.
        return Api.mTimeSync;
    }

    public static String getAllowPushListJsonStr() {
        TLog.d("getAllowPushListJsonStr");
        // Reads sInstance without sLock and returns "" until getInstance has created the
        // singleton.
        final AppLogWrapper instance = sInstance;
        if (instance == null) {
            return "";
        }
        return instance.mAllowPushListJsonStr;
    }

    public static void setAccount(Context context, Account account) {
        TLog.d("setAccount");
        com.bytedance.applog.AppLog.setAccount(account);
    }

    public static void setIsNotRequestSender(boolean isNotRequestSender) {
        TLog.d("setIsNotRequestSender");
        RegistrationHeaderHelperWrapper.setIsNotRequestSender(isNotRequestSender);
    }

    /**
     * Sent to InitConfig at init. Calling the setter later also patches the live config.
     */
    private static boolean sNeedAntiCheating = false;

    public static void setNeedAntiCheating(boolean needAntiCheating) {
        TLog.d("setNeedAntiCheating");
        sNeedAntiCheating = needAntiCheating;
        if (sInitConfig != null) {
            sInitConfig.setNeedAntiCheating(sNeedAntiCheating);
        }
    }

    public void setNewUserMode(boolean isNewUserMode) {
        TLog.d("setNewUserMode");
        // sAppContext must have been set, because it is dereferenced here and in isNewUserMode.
        com.bytedance.applog.AppLog.setNewUserMode(sAppContext.getContext(), isNewUserMode);
    }

    public boolean isNewUserMode() {
        TLog.d("isNewUserMode");
        return com.bytedance.applog.AppLog.isNewUserMode(sAppContext.getContext());
    }

    public static void activeUser(Context context) {
        TLog.d("activeUser");
        // Turns on auto-activate in the config, if there is one, before asking the SDK to activate
        // right away.
        if (sInitConfig != null) {
            sInitConfig.setAutoActive(true);
        }
        com.bytedance.applog.AppLog.manualActivate();
    }

    public static void onAppQuit() {
        TLog.d("onAppQuit");
    }

    public static void clearDidAndIid(Context context, String key) {
        TLog.d("clearDidAndIid");
        // Only acts through InitConfig, so before init nothing is cleared.
        if (sInitConfig != null) {
            sInitConfig.clearDidAndIid(key);
        }
    }

    @Deprecated
    public static void setUseGoogleAdId(boolean useGoogleAdId) {
        TLog.d("setUseGoogleAdId");
        if (sInitGuard) {
            throw new IllegalStateException("setUseGoogleAdId 必须在 init 之前调用");
        }
        SdkSlardarMonitor.monitorUnsupportApiEvent("setUseGoogleAdId");
    }

    public static void userProfileCheck(UserProfileHelper.UserProfileCheckCallback callback) {
        TLog.d("userProfileCheck");

        // Succeeds only when the SDK has started and device id, aid and channel are all non-empty.
        // Every other case, including not started, calls onCheckFail. A null callback is allowed.
        if (com.bytedance.applog.AppLog.hasStarted()) {
            Context context = com.bytedance.applog.AppLog.getContext();
            String deviceId = com.bytedance.applog.AppLog.getDid();
            String appId = com.bytedance.applog.AppLog.getAid();
            String channel = com.bytedance.applog.AppLog.getHeaderValue("channel", "");
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channel)) {
                if (callback != null) {
                    callback.onCheckSuccess(appId, context, deviceId, channel);
                }
                return;
            }
        }

        if (callback != null) {
            callback.onCheckFail();
        }
    }

    /**
     * Merges AB vids as a set and is synchronized on the class. For example, "a,,b,a" with add "c"
     * and remove "b" gives the set {a, c}, joined with commas; HashSet order decides the sequence,
     * not the input order.
     */
    static synchronized String insertAppLogAbTestVid(String abversion, String add, String remove) {
        HashSet<String> abSet = new HashSet<>();
        if (!TextUtils.isEmpty(abversion)) {
            String[] abArray = abversion.split(",");
            if (abArray != null && abArray.length > 0) {
                for (String ts : abArray) {
                    if (TextUtils.isEmpty(ts)) {
                        continue;
                    }
                    abSet.add(ts);
                }
            }
        }
        if (!TextUtils.isEmpty(add)) {
            abSet.add(add);
        }
        if (!TextUtils.isEmpty(remove)) {
            // The removal happens after the add, so when add equals remove, that vid is left out.
            abSet.remove(remove);
        }
        StringBuilder ret = new StringBuilder();
        Iterator<String> it = abSet.iterator();
        while (it.hasNext()) {
            ret.append(it.next());
            if (it.hasNext()) {
                ret.append(",");
            }
        }
        return ret.toString();
    }

    public static void setAbSDKVersion(String versions) {
        TLog.d("setAbSDKVersion");
        // In modes 1 and 2, the package-local AppLog's new vid is added and its old vid removed.
        // Other modes pass the string through unchanged, including null.
        if (1 == AppLog.sMode || 2 == AppLog.sMode) {
            sAbSdkVersion = insertAppLogAbTestVid(versions, AppLog.sNewVid, AppLog.sOldVid);
        } else {
            sAbSdkVersion = versions;
        }
        com.bytedance.applog.AppLog.setExternalAbVersion(sAbSdkVersion);
    }

    /**
     * 获取ABTest版本
     */
    public static String getAbSDKVersion() {
        TLog.d("getAbSDKVersion");
        return sAbSdkVersion;
    }

    public static void registerGlobalEventCallback(final GlobalEventCallback globalEventCallback) {
        TLog.d("registerGlobalEventCallback");
        if (globalEventCallback == null) {
            return;
        }
        com.bytedance.applog.AppLog.addEventObserver(new IEventObserver() {
            @Override
            public void onEvent(
                    String category,
                    String tag,
                    String label,
                    long value,
                    long extValue,
                    String extJson) {
                globalEventCallback.onEvent(category, tag, label, value, extValue, false, extJson);
            }

            @Override
            public void onEventV3(String event, JSONObject params) {
                // v3 events are reported with category "event_v3", no label, zero values and the
                // params serialized to a string.
                globalEventCallback.onEvent("event_v3", event, null, 0, 0, false, params.toString());
            }
        });
    }

    public static void registerHeaderCustomCallback(IHeaderCustomTimelyCallback callback) {
        sIHeaderCustomTimelyCallback = callback;
        // Each call registers another SDK callback, and every one of them calls the most recently
        // stored external callback.
        com.bytedance.applog.AppLog.registerHeaderCustomCallback(new com.bytedance.applog.IHeaderCustomTimelyCallback() {
            @Override
            public void updateHeader(JSONObject header) {
                if (sIHeaderCustomTimelyCallback != null) {
                    sIHeaderCustomTimelyCallback.updateHeader(header);
                }
                // 如果旧版本有实现ab_sdk_version，这里也处理
                String abVersion = null;
                if (header != null) {
                    abVersion = header.optString(KEY_AB_SDK_VERSION, "");
                }
                if (1 == AppLog.sMode || 2 == AppLog.sMode) {
                    abVersion = insertAppLogAbTestVid(abVersion, AppLog.sNewVid, AppLog.sOldVid);
                }
                // setAbSDKVersion merges again in modes 1 and 2. That is harmless because the set
                // already holds the vids, and it keeps sAbSdkVersion equal to what goes into the
                // header.
                setAbSDKVersion(abVersion);
                if (header != null) {
                    try {
                        header.put(KEY_AB_SDK_VERSION, abVersion);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    public static IHeaderCustomTimelyCallback getIHeaderCustomTimelyCallback() {
        return sIHeaderCustomTimelyCallback;
    }

    public static String getAppVersionMinor() {
        TLog.d("getAppVersionMinor");
        // Returns "" when there is no config or no minor version in it.
        if (sInitConfig != null && sInitConfig.getVersionMinor() != null) {
            return sInitConfig.getVersionMinor();
        }
        return "";
    }

    public static void setAppVersionMinor(String appVersionMinor) {
        TLog.d("setAppVersionMinor");
        // Refused with an error log after init. Before init, the value is applied only if
        // sInitConfig exists.
        if (sInitGuard) {
            TLog.e("setAppVersionMinor 需要在初始化前调用", null);
            return;
        }
        if (sInitConfig != null) {
            sInitConfig.setVersionMinor(appVersionMinor);
        }
    }
}
