/*
 * Starts the APM monitoring SDK once a device id is available. initApm sets up launch-time data
 * collection. startApm then starts at once if the tracker service already reports a non-empty
 * device id; otherwise it registers this object as an AppLog data observer, and onIdLoaded starts
 * it later. Both paths meet in startInner, which is synchronized and checks the started flag so a
 * second start returns early. Every caller shares the one instance from getInstance.
 */
package com.bytedance.commonmonitoradapter;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.apm.Apm;
import com.bytedance.apm.config.ApmInitConfig;
import com.bytedance.apm.config.ApmStartConfig;
import com.bytedance.apm.core.IDynamicParams;
import com.bytedance.apm.launch.LaunchInitConfig;
import com.bytedance.apm.listener.IApmLogListener;
import com.bytedance.apm.listener.IApmStartListener;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.mpaas.app.AppInfoProvider;
import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.mpaas.log.ByteLog;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.news.common.service.manager.annotation.ServiceImplFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公参的初始化
 */
public class CommonMonitorInit implements IDataObserver {
    private static final String TAG = "CommonMonitorInit";
    /**
     * Set to true under the lock in startInner before the config is built. It is reset to false
     * only when the tracker service is missing, so a later onIdLoaded or startApm call can try
     * again.
     */
    private volatile boolean started = false;

    /**
     * Holder idiom: the JVM creates the instance when Holder is first loaded, on the first
     * getInstance call, and class initialization is thread-safe without an explicit lock.
     */
    private static class Holder {
        private static final CommonMonitorInit instance = new CommonMonitorInit();
    }

    /**
     * Returns the same shared instance on every call.
     */
    @ServiceImplFactory
    public static CommonMonitorInit getInstance() {
        return CommonMonitorInit.Holder.instance;
    }

    private CommonMonitorInit() {
    }


    @Override
    public void onRemoteIdGet(boolean isNewUser, String deviceId, String installId, String ssId, String userUniqueId, String olderDeviceId, String olderSsid) {

    }

    //监听id
    @Override
    public void onIdLoaded(String did, String iid, String ssid) {
        ByteLog.i(TAG, "onIdLoaded did=", did, ",iid=", iid, ",ssid=", ssid);
        // Called when ids load. Once APM has started, startInner returns early, so repeated id
        // callbacks start nothing new.
        startInner();
    }

    @Override
    public void onRemoteConfigGet(boolean isChanged, JSONObject config) {

    }

    @Override
    public void onRemoteAbConfigGet(boolean isNewUser, JSONObject mergedSdkConfig) {

    }

    @Override
    public void onAbVidsChange(String vids, String triggerVids) {

    }

    /**
     * Only the application context is handed to Apm, not the caller's context (for example an
     * Activity). The launch collection window is 10 * 1000 = 10000 ms, that is 10 seconds.
     */
    public void initApm(Context context) {
        ByteLog.i(TAG, "initApm with launch time analysis");
        Apm.getInstance().init(
                context.getApplicationContext(),
                ApmInitConfig.builder()
                        .launchInitConfig(new LaunchInitConfig.Builder()
                            .collectNetData()
                            .collectPerfData()
                            .collectTimingTrace()
                            .setMaxCollectTimeMs( 10 * 1000)
                            .build())
                        .build());

    }


    /**
     * A null tracker service and an empty device id both defer the start to onIdLoaded. Only a
     * non-empty id starts APM immediately.
     */
    public void startApm() {
        IBdtrackerService iBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
        AppInfoProvider appInfoProvider = ServiceManager.getService(AppInfoProvider.class);
        if (iBdtrackerService == null) {
            ByteLog.e(TAG, "IBdtrackerService is null");
            AppLog.addDataObserver(this); // 监听 did 更新
        } else {
            String deviceId = iBdtrackerService.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                ByteLog.i(TAG, "did is empty,wait for idloader");
                AppLog.addDataObserver(this); // 监听 did 更新
            } else {
                ByteLog.i(TAG, "did is not empty,start apm now");
                startInner();
            }
        }
    }


    /**
     * Checks and sets started while holding the method lock, so concurrent calls from startApm and
     * onIdLoaded cannot both build and start a config.
     */
    private synchronized void startInner() {
        if (started) {
            ByteLog.i(TAG, "startInner ,apm aleady started");
            return;
        }
        started = true;

        IBdtrackerService iBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
        AppInfoProvider appInfoProvider = ServiceManager.getService(AppInfoProvider.class);
        if (iBdtrackerService == null) {
            ByteLog.e(TAG, "startInner ,IBdtrackerService is null");
            // Clears the flag so the start can be attempted again once the service is available.
            started = false;
            return;
        }
        // The aid string must be a decimal integer, because Integer.parseInt throws
        // NumberFormatException otherwise; for example "1234" gives 1234. The block threshold is
        // set to 2500 ms.
        ApmStartConfig.Builder builder = ApmStartConfig.builder()
                .aid(Integer.parseInt(appInfoProvider.getAid()))//不能为空
                .appVersion(appInfoProvider.getVersionCode())//不能为空
                .channel(appInfoProvider.getChannel())//不能为空
                .updateVersionCode(appInfoProvider.getUpdateVersionCode())//不能为空
                .deviceId(iBdtrackerService.getDeviceId())//不能为空
                .useDefaultTTNetImpl(true)
                .batteryDetect(true)
                .blockDetect(true)
                .enableTrafficDetect(true)
                .exceptionTrafficDetect(true)
                .blockThresholdMs(2500)
                .dynamicParams(new IDynamicParams() {
                    @Override
                    public Map<String, String> getCommonParams() {
                        // Builds a new map on each call, holding one fixed region entry.
                        Map<String, String> commonParams = new HashMap<>();
                        commonParams.put("region", "SG");
                        return commonParams;
                    }

                    @Override
                    public String getSessionId() {
                        // Looks the service up on every call instead of capturing the outer one,
                        // so a null service yields a null session id.
                        IBdtrackerService iBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
                        return iBdtrackerService != null ? iBdtrackerService.getSessionId() : null;
                    }

                    @Override
                    public long getUid() {
                        IBdtrackerService iBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
                        if (iBdtrackerService != null) {
                            String userId = iBdtrackerService.getUserId();
                            try {
                                // Empty or non-numeric user ids give 0. For example, "" returns 0
                                // and "42" returns 42, while "abc" throws, the catch swallows the
                                // exception and control falls through to return 0.
                                return TextUtils.isEmpty(userId) ? 0 : Long.parseLong(userId);
                            } catch (NumberFormatException e) {
                            }
                        }
                        return 0;
                    }
                })
                .apmStartListener(new IApmStartListener() {
                    @Override
                    public void onStartComplete() {
                        ByteLog.d(TAG, "onStartComplete");
                    }

                    @Override
                    public void onReady() {
                        ByteLog.d(TAG, "onReady");
                    }
                })
                .apmLogListener(new IApmLogListener() {
                    @Override
                    public void onLog(String s, String s1, JSONObject jsonObject) {
                        ByteLog.d(TAG, "onLog", s, s1, jsonObject);
                    }
                });
        ByteLog.d(TAG, "startApm");
        //真正启动Apm
        Apm.getInstance().start(builder.build());
    }

}
