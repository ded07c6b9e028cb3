/*
 * Singleton observer of global settings that fires a monitor-config hook at most once per
 * instance. The constructor registers with ObserverManager and pulls the current app settings;
 * setUpdateMonitorConfigHook stores the hook and pulls them again. The first non-null settings
 * seen while a hook is set decide the outcome: monitor_switch true or absent calls
 * updateMonitorConfig, false does not.
 */
package com.bytedance.article.common.monitor;

import android.content.SharedPreferences;

import com.bytedance.frameworks.runtime.decouplingframework.ObserverManager;
import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.ss.android.IGlobalSettingObserver;
import com.ss.android.IGlobalSettingService;

import org.json.JSONObject;

/**
 * 统一监控SDK的配置管理,采用单例模式设计
 */
public class MonitorGlobalSetting implements IGlobalSettingObserver {

    static final String KEY_MONITOR_SWITCH = "monitor_switch";

    /**
     * Set once settings have been evaluated with a hook present, whatever the switch value; it is
     * never reset.
     */
    public boolean mHasInit;

    private IUpdateMonitorConfig sIUpdateMonitorConfig;

    private static MonitorGlobalSetting ins;

    /** 单例模式创建MonitorGlobalSetting
     * @return MonitorGlobalSetting的实例
     */
    public static synchronized MonitorGlobalSetting getIns() {

        if (ins == null) {
            ins = new MonitorGlobalSetting();
        }
        return ins;
    }

    private MonitorGlobalSetting() {
        ObserverManager.register(IGlobalSettingObserver.class, this);
        onLogConfigUpdate();
    }


    @Override
    public void onSaveData(SharedPreferences.Editor editor) {

    }

    @Override
    public void onLoadData(SharedPreferences localLogConfig) {


    }

    @Override
    public void onGetUserData(JSONObject json) {

    }

    /**
     * 通过setting服务获取后台配置参数
     * @param appSettings 配置参数
     * @return false
     */
    @Override
    public boolean onGetAppData(JSONObject appSettings) {
        if (appSettings == null) {
            return false;
        }
        // Only the first non-null settings seen once a hook is set are acted on. Later setting
        // updates, including changes to the switch, have no effect here.
        if (!mHasInit && sIUpdateMonitorConfig != null) {
            mHasInit = true;
            // A missing key counts as on, so settings without monitor_switch still call the hook.
            boolean isSwitchOn = appSettings.optBoolean(KEY_MONITOR_SWITCH, true);
            if (isSwitchOn) {
                sIUpdateMonitorConfig.updateMonitorConfig();
            }


        } else {
            return false;
        }
        // Every path returns false, whatever the outcome.
        return false;
    }

    @Override
    public void onLogConfigUpdate() {
        // When no IGlobalSettingService is found, nothing happens and the hook waits for a later
        // settings call.
        IGlobalSettingService setting = ServiceManager.getService(IGlobalSettingService.class);
        if (setting != null) {
            onGetAppData(setting.getAppSetting());
        }
    }

    @Override
    public void onAccountRefresh() {

    }

    @Override
    public void checkSettingChanges(boolean isMobileNetwork) {

    }

    @Override
    public void onSettingisOk() {

    }


    public interface IUpdateMonitorConfig {
        void updateMonitorConfig();
    }

    /** 当统一监控SDK在后台的开关是开,根据此方法,请求后台监控的配置参数，并且监控之后在本地执行
     * @param i IUpdateMonitorConfig
     */
    public void setUpdateMonitorConfigHook(IUpdateMonitorConfig i) {

        // Only the first non-null hook is kept; later calls are ignored and do not re-read
        // settings.
        if (sIUpdateMonitorConfig == null) {
            sIUpdateMonitorConfig = i;
            // settings already held (e.g. read by the constructor) reach the new hook now
            onLogConfigUpdate();
        }
    }

}
