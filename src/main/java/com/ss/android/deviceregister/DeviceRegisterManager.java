/*
 * Facade for device registration that keeps a legacy registration service and forwards to
 * DeviceRegisterManagerWrapper, choosing between the two by a static mode flag. Almost every
 * public method follows one pattern: if hasNewMode() is true it calls the wrapper first, returns
 * that result when isOnlyNewMode() is also true, and otherwise continues down the legacy path. The
 * legacy path relies on a single instance that init() builds once per process; the constructor
 * wires a RegisterServiceController into RegistrationHeaderHelper and starts it. Identifier
 * getters return an empty string before init, and the "WithBackup" variants fall back to values
 * persisted in SharedPreferences.
 */
package com.ss.android.deviceregister;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.common.utility.Logger;
import com.ss.android.common.AppContext;
import com.ss.android.common.applog.NetUtil;
import com.ss.android.deviceregister.base.AppLogConstants;
import com.ss.android.deviceregister.base.ICustomMonitor;
import com.ss.android.deviceregister.base.ILogDepend;
import com.ss.android.deviceregister.base.Oaid;
import com.ss.android.deviceregister.base.RegistrationHeaderHelper;
import com.ss.android.deviceregister.core.DeviceRegisterConfig;
import com.ss.android.deviceregister.core.DeviceRegisterContextAdapter;
import com.ss.android.deviceregister.core.RegisterServiceController;
import com.ss.android.deviceregister.core.cache.IDeviceRegisterParameter;

import java.util.Map;
import java.util.UUID;

@SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
public class DeviceRegisterManager {
    // Callbacks registered through addOnDeviceConfigUpdateListener are passed straight to
    // RegisterServiceController, which decides when they fire.
    public interface OnDeviceConfigUpdateListener {
        //abtest配置更新后会回调
        void onRemoteConfigUpdate(boolean localCacheSuccess, boolean remoteConfigSuccess);

        /**
         * Receives the device id and install id whenever the registration result changes.
         */
        void onDeviceRegistrationInfoChanged(String deviceId, String installId);

        //本地did加载的时候回调
        void onDidLoadLocally(boolean isSucc);
    }

    private final static String TAG = "DeviceRegisterManager";
    private static final int MODE_OLD = 0; //只用老方案
    private static final int MODE_AB_TEST = 1; //走实验开关，实验开了启用新方案，实验关了还是用老方案
    private static final int MODE_DOUBLE_VERIFY = 2; //同时用老方案和新方案取did
    private static final int MODE_NEW = 3; //只用新方案


    // Only stored and read back by setAbSdkVersion and getAbSdkVersion; nothing else in this class
    // reads it.
    private static volatile String sAbSdkVersion;
    // Selects between the legacy and new paths; as an uninitialised int it starts at 0, which is
    // MODE_OLD, so every call takes only the legacy path until setMode is called.
    private static volatile int sMode;
    // Only consulted when sMode is MODE_AB_TEST, where it alone decides whether the new path runs.
    private static volatile boolean sIsExperimentGroup = false;

    // Set by init before the instance is built; clearDidAndIid throws IllegalStateException while
    // it is false.
    private static volatile boolean sInitGuard = false;
    // Volatile so that the double-checked creation in init publishes a fully constructed instance
    // to other threads.
    private static volatile DeviceRegisterManager sInstance;

    private final RegisterServiceController mRegisterService;
    private static Context sContext;
    // Read once, when the constructor copies it into DeviceRegisterConfig; changing it after init
    // does not reach that config.
    private static boolean sInitWithActivity;
    private static boolean sIsLocalTest = false;
    // Empty until setAppVersionMinor is called; only the legacy path writes it.
    private static volatile String sAppVersionMinor = "";
    private static final Object sLock = new Object();
    // Generated lazily by getRequestId and guarded by sLock.
    private static String sDeviceRequestId;

    // Expects one of the MODE_ constants; any other value makes both hasNewMode and isOnlyNewMode
    // return false, the same as MODE_OLD.
    public static void setMode(int mode) {
        sMode = mode;
    }

    public static void setIsExperimentGroup(boolean isExperimentGroup) {
        sIsExperimentGroup = isExperimentGroup;
    }

    // True when the new path should run at all. For example, MODE_DOUBLE_VERIFY gives true here
    // but false in isOnlyNewMode, so callers run both paths and return the legacy result.
    public static boolean hasNewMode() {
        if (MODE_NEW == sMode || MODE_DOUBLE_VERIFY == sMode) {
            return true;
        } else if (MODE_AB_TEST == sMode) {
            return sIsExperimentGroup;
        } else {
            return false;
        }
    }

    // True when the legacy path should be skipped: MODE_NEW always, MODE_AB_TEST only for the
    // experiment group, never MODE_DOUBLE_VERIFY.
    public static boolean isOnlyNewMode() {
        if (MODE_NEW == sMode) {
            return true;
        } else if (MODE_AB_TEST == sMode) {
            return sIsExperimentGroup;
        } else {
            return false;
        }
    }

    // Stores the application context so the SharedPreferences fallbacks work even when init was
    // never called.
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean hasInit() {
        return sInitGuard;
    }

    // The wrapper is initialised before the null check, so the IllegalArgumentException for a null
    // context is only raised on the legacy path. sInitGuard and sContext are set before the
    // instance is created because the constructor reads sContext and, through clearMigrationInfo,
    // may call clearDidAndIid, which requires the guard.
    public static void init(Context context) throws IllegalArgumentException {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.init(context);
            if (isOnlyNewMode()) {
                return;
            }
        }
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        } else {
            sInitGuard = true;
            // Any Activity counts, whatever context is passed afterwards; the flag is never reset
            // to false here.
            if (context instanceof Activity) {
                sInitWithActivity = true;
            }

            sContext = context.getApplicationContext();
            // Double-checked locking on the class keeps repeated or concurrent init calls from
            // creating a second controller; later calls only refresh sContext and the guard.
            if (sInstance == null) {
                synchronized (DeviceRegisterManager.class) {
                    if (sInstance == null) {
                        sInstance = new DeviceRegisterManager();
                    }
                }
            }

            if (Logger.debug()) {
                Logger.d("DeviceRegisterManager", "DeviceRegister init, DeviceRegister : " + sInstance.toString() + ", process : " + android.os.Process.myPid());
            }
        }
    }

    public static void setInitWithActivity(boolean initWithActivity) {
        sInitWithActivity = initWithActivity;
    }

    public static void setAppContext(AppContext appContext) {
        RegistrationHeaderHelper.setAppContext(appContext);
        NetUtil.setAppContext(appContext);
    }

    // Adapts the public DeviceRegisterContext to AppContext so both overloads feed the same
    // helpers.
    public static void setAppContext(final DeviceRegisterContext context) {
        setAppContext(new DeviceRegisterContextAdapter(context));
    }

    public static void setAntiCheatingSwitch(boolean isOpen) {
        DeviceRegisterConfig.setAntiCheatingSwitch(isOpen);
    }

    public static void setDeviceRegisterURL(String[] urls) {
        DeviceRegisterConfig.setDeviceRegisterURL(urls);
    }

    // In new mode the account goes to AppLog; in MODE_DOUBLE_VERIFY it is set in both places.
    public static void setAccount(Context context, Account account) {
        if (hasNewMode()) {
            AppLog.setAccount(account);
            if (isOnlyNewMode()) {
                return;
            }
        }
        DeviceRegisterParameterFactory.setAccount(context, account);
    }

    public static String getSigHash(Context context) {
        return RegistrationHeaderHelper.getSigHash(context);
    }

    // Null or empty bundles are ignored rather than passed to the controller.
    public static void addCustomerHeaser(Bundle headers) {
        if (headers != null && headers.size() > 0) {
            RegisterServiceController.addCustomHeader(headers);
        }
    }

    public static void setAppId(int appId) {
        RegistrationHeaderHelper.setAppId(appId);
    }

    public static void setChannel(String channel) {
        RegistrationHeaderHelper.setChannel(channel);
    }

    public static void setCustomMonitor(ICustomMonitor customMonitor) {
        RegisterServiceController.setCustomMonitor(customMonitor);
    }

    public static void setSDKVersion(String sdkVersion) {
        RegistrationHeaderHelper.setSDKVersion(sdkVersion);
    }

    public static String getAppVersionMinor() {
        return sAppVersionMinor;
    }

    // Only the legacy field is updated outside only-new mode, and getAppVersionMinor reads that
    // field alone, so in only-new mode it keeps returning its previous value.
    public static void setAppVersionMinor(String appVersionMinor) {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.setAppVersionMinor(appVersionMinor);
            if (isOnlyNewMode()) {
                return;
            }
        }
        sAppVersionMinor = appVersionMinor;
    }

    // Order matters: migration data is cleared before the controller exists so it starts from
    // cleared storage, and the helper gets the controller before init() runs on it.
    private DeviceRegisterManager() {
        clearMigrationInfo();
        Oaid.instance(sContext);
        mRegisterService = new RegisterServiceController(sContext);
        DeviceRegisterConfig.setInitWithActivity(sInitWithActivity);
        RegistrationHeaderHelper.setRegisterController(mRegisterService);
        mRegisterService.init();
    }

    // Removes one stored parameter and then asks the controller to refresh the device id; it
    // dereferences sInstance, so init must have run first.
    public static void clearValue(Context context, String key) {
        final IDeviceRegisterParameter provider = DeviceRegisterParameterFactory.getProvider(context);
        if (provider instanceof DeviceParamsProvider) {
            ((DeviceParamsProvider) provider).clear(key);
        }
        sInstance.tryUpdateDeviceId();
    }

    public static void setPreInstallChannelCallback(PreInstallChannelCallback callback) {
        RegisterServiceController.setPreInstallChannelCallback(callback);
    }

    private void tryUpdateDeviceId() {
        if (mRegisterService != null) {
            mRegisterService.tryUpdateDeviceId();
        }
    }

    // When a migration is detected, the old device id is handed to RegistrationHeaderHelper before
    // the stored identifiers are wiped, so it can still be reported. The detector's component is
    // disabled whether or not a migration was found.
    private void clearMigrationInfo() {
        MigrateDetector migrateDetector = new MigrateDetector(sContext);
        if (migrateDetector.isMigrate()) {
            GaidGetter.clearSp(sContext);
            IDeviceRegisterParameter provider = DeviceRegisterParameterFactory.getProvider(sContext);
            RegistrationHeaderHelper.setOldDeviceId(provider.getDeviceId());
            provider.clear("openudid");
            provider.clear("clientudid");
            provider.clear("serial_number");
            provider.clear("sim_serial_number");
            provider.clear("udid");
            provider.clear("udid_list");
            provider.clear("device_id");
            // Safe to call from the constructor only because init has already set sInitGuard; in
            // new modes this also clears the wrapper's ids.
            clearDidAndIid(sContext, "clearMigrationInfo");
        }
        migrateDetector.disableComponent();
    }

    // In MODE_DOUBLE_VERIFY the wrapper is queried but its result discarded; the legacy value, or
    // "" before init, is returned.
    public static String getInstallId() {
        if (hasNewMode()) {
            String result = DeviceRegisterManagerWrapper.getInstallId();
            if (isOnlyNewMode()) {
                return result;
            }
        }
        String result = "";
        DeviceRegisterManager instance = sInstance;
        if (instance != null) {
            result = instance.mRegisterService.getInstallId();
            if (Logger.debug()) {
                Logger.d("DeviceRegisterManager", "getInstallId() called,return value : " + result);
            }
        }

        return result;
    }

    // Same dispatch as getInstallId: "" when the legacy instance does not exist yet.
    public static String getDeviceId() {
        if (hasNewMode()) {
            String result = DeviceRegisterManagerWrapper.getDeviceId();
            if (isOnlyNewMode()) {
                return result;
            }
        }
        String result = "";
        DeviceRegisterManager instance = sInstance;
        if (instance != null) {
            result = instance.mRegisterService.getDeviceId();
        }

        if (Logger.debug()) {
            Logger.d("DeviceRegisterManager", "getDeviceId() called,return value : " + result);
        }

        return result;
    }

    // Same dispatch as getDeviceId, reading the open UDID from the controller.
    public static String getOpenUdId() {
        if (hasNewMode()) {
            String result = DeviceRegisterManagerWrapper.getOpenUdId();
            if (isOnlyNewMode()) {
                return result;
            }
        }
        String result = "";
        DeviceRegisterManager instance = sInstance;
        if (instance != null) {
            result = instance.mRegisterService.getOpenUdid();
        }

        if (Logger.debug()) {
            Logger.d("DeviceRegisterManager", "getOpenUdId() called,return value : " + result);
        }

        return result;
    }

    // Same dispatch as getDeviceId, reading the client UDID from the controller.
    public static String getClientUDID() {
        if (hasNewMode()) {
            String result = DeviceRegisterManagerWrapper.getClientUDID();
            if (isOnlyNewMode()) {
                return result;
            }
        }
        String result = "";
        DeviceRegisterManager instance = sInstance;
        if (instance != null) {
            result = instance.mRegisterService.getClientUDID();
        }
        if (Logger.debug()) {
            Logger.d("DeviceRegisterManager", "getClientUDID() called,return value : " + result);
        }
        return result;
    }

    // Pause and resume both just record activity time; the controller does not distinguish the two
    // events here.
    public static void onPause() {
        RegisterServiceController.onUpdateActivityTime();
    }

    public static void onResume() {
        RegisterServiceController.onUpdateActivityTime();
    }

    // Silently does nothing before init.
    public static void saveAppTrack(Context ctx, String channel) {
        DeviceRegisterManager instance = sInstance;
        if (sInstance != null) {
            instance.mRegisterService.saveAppTrack(ctx, channel);
        }

    }


    public static void addOnDeviceConfigUpdateListener(OnDeviceConfigUpdateListener listener) {
        RegisterServiceController.addOnDeviceRegisterConfigUpdateListener(listener);
    }

    // Fills the header map in place. With no instance it reads persisted values, adding only
    // non-empty ones: device_id and install_id from the AppLog preferences file and openudid from
    // the device-params file. With an instance it uses the mode-aware getters and skips only
    // nulls, so empty strings are still written.
    public static void getSSIDs(Map<String, String> header) {
        DeviceRegisterManager instance = sInstance;
        if (header == null || instance == null) {
            // A null header or missing sContext leaves nothing to do.
            if (instance == null && sContext != null && header != null) {
                SharedPreferences sp = sContext.getSharedPreferences(AppLogConstants.getSPName(), 0);
                String deviceId = sp.getString("device_id", "");
                if (!TextUtils.isEmpty(deviceId)) {
                    header.put("device_id", deviceId);
                }

                String iid = sp.getString("install_id", "");
                if (!TextUtils.isEmpty(iid)) {
                    header.put("install_id", iid);
                }

                SharedPreferences deviceRegisterSp = sContext.getSharedPreferences(AppLogConstants.getDeviceParamsSpName(), 0);
                String oid = deviceRegisterSp.getString("openudid", null);
                if (!TextUtils.isEmpty(oid)) {
                    header.put("openudid", oid);
                }

            }
        } else {
            String openudid = getOpenUdId();
            if (openudid != null) {
                header.put("openudid", openudid);
            }

            String clientudid = getClientUDID();
            if (clientudid != null) {
                header.put("clientudid", clientudid);
            }

            String iid = getInstallId();
            if (iid != null) {
                header.put("install_id", iid);
            }

            String deviceId = getDeviceId();
            if (deviceId != null) {
                header.put("device_id", deviceId);
            }
        }

    }

    // Before init, with a context set, reads the persisted id (default "") instead of returning
    // the empty in-memory value; otherwise defers to getDeviceId.
    public static String getDeviceIdWithBackup() {
        if (hasNewMode()) {
            String deviceId = DeviceRegisterManagerWrapper.getDeviceIdWithBackup();
            if (isOnlyNewMode()) {
                return deviceId;
            }
        }
        return sInstance == null && sContext != null ? sContext.getSharedPreferences(AppLogConstants.getSPName(), 0).getString("device_id", "") : getDeviceId();
    }

    // Unlike getSSIDs, this fallback reads openudid from the AppLog preferences file, and its
    // default is null rather than "".
    public static String getOpenIdWithBackup() {
        if (hasNewMode()) {
            String openId = DeviceRegisterManagerWrapper.getOpenIdWithBackup();
            if (isOnlyNewMode()) {
                return openId;
            }
        }
        return sInstance == null && sContext != null ? sContext.getSharedPreferences(AppLogConstants.getSPName(), 0).getString("openudid", null) : getOpenUdId();
    }

    // Before init the persisted client UDID is returned, which may be null.
    public static String getClientUDIDWithBackup() {
        if (hasNewMode()) {
            String clienUdId = DeviceRegisterManagerWrapper.getClientUDIDWithBackup();
            if (isOnlyNewMode()) {
                return clienUdId;
            }
        }
        return sInstance == null && sContext != null ? sContext.getSharedPreferences(AppLogConstants.getSPName(), 0).getString("clientudid", null) : getClientUDID();
    }

    // Before init the persisted install id is returned, which may be null.
    public static String getInstallIdWithBackup() {
        if (hasNewMode()) {
            String iid = DeviceRegisterManagerWrapper.getInstallIdWithBackup();
            if (isOnlyNewMode()) {
                return iid;
            }
        }
        return sInstance == null && sContext != null ? sContext.getSharedPreferences(AppLogConstants.getSPName(), 0).getString("install_id", null) : getInstallId();
    }

    // Kept as an empty method so existing callers still compile; the flag has no effect.
    @Deprecated
    public static void setUseGoogleAdId(boolean useGoogleAdId) {

    }

    public static void setCustomVersion(String customVersion) {
        RegistrationHeaderHelper.setCustomVersion(customVersion);
    }

    // The only instance method callers use directly; it stops the controller but leaves sInstance
    // set, so init will not build a new one.
    public void stop() {
        mRegisterService.stop();
    }

    // In MODE_DOUBLE_VERIFY both the wrapper and the legacy parameter factory record the flag.
    public static void setNewUserMode(Context context, boolean newUserMode) {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.setNewUserMode(context, newUserMode);
            if (isOnlyNewMode()) {
                return;
            }
        }
        DeviceRegisterParameterFactory.setNewUserMode(context, newUserMode);
    }

    public static boolean isNewUserMode(Context context) {
        if (hasNewMode()) {
            boolean result = DeviceRegisterManagerWrapper.isNewUserMode(context);
            if (isOnlyNewMode()) {
                return result;
            }
        }
        return DeviceRegisterParameterFactory.isNewUserMode(context);
    }

    // Legacy clearing requires init; the provider is only cleared when it is a
    // DeviceParamsProvider, and other providers are left untouched.
    public static void clearDidAndIid(Context context, String reason) {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.clearDidAndIid(context, reason);
            if (isOnlyNewMode()) {
                return;
            }
        }

        if (!sInitGuard) {
            throw new IllegalStateException("please init first");
        } else {
            IDeviceRegisterParameter p = DeviceRegisterParameterFactory.getProvider(context);
            if (p instanceof DeviceParamsProvider) {
                ((DeviceParamsProvider) p).clearDidAndIid(context, reason);
            }
        }
    }

    public static void setForbidReportPhoneDetailInfo(boolean forbidReportPhoneDetailInfo) {
        RegistrationHeaderHelper.setForbidReportPhoneDetailInfo(forbidReportPhoneDetailInfo);
    }

    public static void setAnonymous(boolean value) {
        AppLogConstants.setAnonymous(value);
    }

    // Outside only-new mode the legacy field wins even though the wrapper was also queried.
    public static boolean isLocalTest() {
        if (hasNewMode()) {
            boolean result = DeviceRegisterManagerWrapper.isLocalTest();
            if (isOnlyNewMode()) {
                return result;
            }
        }
        return sIsLocalTest;
    }

    public static void setLocalTest(boolean localTest) {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.setLocalTest(localTest);
            if (isOnlyNewMode()) {
                return;
            }
        }
        sIsLocalTest = localTest;
    }

    // Delegates with sContext, which is null if neither init nor setContext has run.
    public static void tryWaitDeviceIdInit() {
        RegisterServiceController.tryWaitDeviceInit(sContext);
    }

    public static void setILogDepend(ILogDepend iLogDepend) {
        RegisterServiceController.setILogDepend(iLogDepend);
    }

    // Before init the legacy refresh is skipped without error.
    public static void updateDeviceInfo() {
        if (hasNewMode()) {
            DeviceRegisterManagerWrapper.updateDeviceInfo();
            if (isOnlyNewMode()) {
                return;
            }
        }
        DeviceRegisterManager instance = sInstance;
        if (instance != null) {
            instance.mRegisterService.updateDeviceInfo();

            if (Logger.debug()) {
                Logger.d("DeviceRegisterManager", "updateDeviceInfo call  device_register");
            }
        }
    }

    // Lazily creates one random UUID per process and returns the same value afterwards; the second
    // check inside sLock stops two racing threads from producing different ids.
    public static String getRequestId() {
        if (hasNewMode()) {
            String requestId = DeviceRegisterManagerWrapper.getRequestId();
            if (isOnlyNewMode()) {
                return requestId;
            }
        }
        if (TextUtils.isEmpty(sDeviceRequestId)) {
            synchronized (sLock) {
                if (TextUtils.isEmpty(sDeviceRequestId)) {
                    sDeviceRequestId = UUID.randomUUID().toString();
                }
            }
        }
        return sDeviceRequestId;
    }

    public static void setAbSdkVersion(String abSdkVersion) {
        sAbSdkVersion = abSdkVersion;
    }

    public static String getAbSdkVersion() {
        return sAbSdkVersion;
    }
}
