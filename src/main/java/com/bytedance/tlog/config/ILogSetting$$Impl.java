/*
 * Serves two logging settings, a log config and a log-check config, each kept as a JSON string
 * under a fixed key in the injected Storage. A getter records its key as exposed, then returns the
 * parsed object from mCachedSettings or parses the stored string with a converter that
 * InstanceCache obtains through mInstanceCreator. Only non-null results are cached. updateSettings
 * writes fresh strings into Storage and drops the matching cache entries, so the next getter call
 * parses again; a getter returns null while Storage lacks its key.
 */
package com.bytedance.tlog.config;

import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.news.common.settings.api.Storage;
import com.bytedance.news.common.settings.api.exposed.ExposedManager;
import com.bytedance.news.common.settings.internal.GlobalConfig;
import com.bytedance.news.common.settings.internal.InstanceCache;
import com.bytedance.news.common.settings.internal.InstanceCreator;
import com.bytedance.news.common.settings.internal.LocalCache;
import com.bytedance.news.common.settings.internal.MetaInfo;
import com.google.gson.Gson;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ILogSetting$$Impl implements ILogSetting {
    /**
     * Compared with the version MetaInfo holds for this settings key; a mismatch makes
     * updateSettings reload local settings data even when no data is passed in.
     */
    private static final int VERSION = -1597680931;
    private static final Gson GSON = new Gson();

    private Storage mStorage;

    private final ConcurrentHashMap<String, Object> mStickySettings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Object> mTransientSettings =
            new ConcurrentHashMap<>();
    /**
     * Holds parsed objects keyed by their storage key; only the getters add entries, and
     * updateSettings removes an entry when that key's string is replaced.
     */
    private final ConcurrentHashMap<String, Object> mCachedSettings =
            new ConcurrentHashMap<>();

    private ExposedManager mExposedManager;

    public ILogSetting$$Impl(Storage storage) {
        mStorage = storage;
        mExposedManager = ExposedManager.getInstance(GlobalConfig.getContext());
    }

    /**
     * Lets InstanceCache build the two converter types on demand; any other class yields null.
     */
    private final InstanceCreator mInstanceCreator = new InstanceCreator() {
        @Override
        public <T> T create(Class<T> type) {
            if (type == LogConfig.LogConfigConverter.class) {
                return (T) new LogConfig.LogConfigConverter();
            }
            if (type == LogCheckConfig.LogCheckConfigConverter.class) {
                return (T) new LogCheckConfig.LogCheckConfigConverter();
            }
            return null;
        }
    };


    @Override
    public LogConfig getLogConfig() {
        // Exposure is marked on every call, whether or not the cache hits.
        mExposedManager.markExposed("tt_detail_optimize_monitor_config");
        if (mCachedSettings.containsKey("tt_detail_optimize_monitor_config")) {
            return (LogConfig) mCachedSettings.get("tt_detail_optimize_monitor_config");
        }

        LogConfig logConfig = null;

        // A stored string yields a non-null object, because the converter falls back to defaults
        // on empty or unparsable JSON. A missing key yields null, which is not cached, so Storage
        // is checked again on the next call.
        if (mStorage != null) {
            if (mStorage.contains("tt_detail_optimize_monitor_config")) {
                String json = mStorage.getString("tt_detail_optimize_monitor_config");
                logConfig = InstanceCache.obtain(LogConfig.LogConfigConverter.class, mInstanceCreator).to(json);
            }
        }
        if (logConfig != null) {
            mCachedSettings.put("tt_detail_optimize_monitor_config", logConfig);
        }
        return logConfig;
    }

    @Override
    public LogCheckConfig getLogCheckConfig() {
        mExposedManager.markExposed("tt_tlog_log_check_switch_config");
        if (mCachedSettings.containsKey("tt_tlog_log_check_switch_config")) {
            return (LogCheckConfig) mCachedSettings.get("tt_tlog_log_check_switch_config");
        }

        LogCheckConfig logCheckConfig = null;

        // Same path as getLogConfig, using the log-check converter.
        if (mStorage != null) {
            if (mStorage.contains("tt_tlog_log_check_switch_config")) {
                String json = mStorage.getString("tt_tlog_log_check_switch_config");
                logCheckConfig = InstanceCache.obtain(LogCheckConfig.LogCheckConfigConverter.class, mInstanceCreator).to(json);
            }
        }
        if (logCheckConfig != null) {
            mCachedSettings.put("tt_tlog_log_check_switch_config", logCheckConfig);
        }
        return logCheckConfig;
    }

    @Override
    public void updateSettings(final SettingsData settingsData) {
        final MetaInfo metaInfo = MetaInfo.getInstance(GlobalConfig.getContext());
        SettingsData data = settingsData;
        // With no data passed in, local cached data is loaded only when the stored version differs
        // from VERSION (which is then recorded) or MetaInfo reports the key needs an update;
        // otherwise data stays null and nothing is written.
        if (data == null) {
            if (VERSION != metaInfo.getSettingsVersion("model_tlog_setting_com.bytedance.tlog.config.ILogSetting")) {
                metaInfo.setSettingsVersion("model_tlog_setting_com.bytedance.tlog.config.ILogSetting", VERSION);
                data = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
            } else if (metaInfo.needUpdate("model_tlog_setting_com.bytedance.tlog.config.ILogSetting", "")) {
                data = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
            }
        }

        if (data == null || mStorage == null) {
            return;
        }
        JSONObject appSettings = data.getAppSettings();

        // optString stores the value's string form, so a nested JSON object is saved as JSON text
        // for the converter to parse later; removing the cache entry forces that parse on the next
        // get.
        if(appSettings != null){
            if (appSettings.has("tt_detail_optimize_monitor_config")) {
                mStorage.putString("tt_detail_optimize_monitor_config", appSettings.optString("tt_detail_optimize_monitor_config"));
                mCachedSettings.remove("tt_detail_optimize_monitor_config");
            }
            if (appSettings.has("tt_tlog_log_check_switch_config")) {
                mStorage.putString("tt_tlog_log_check_switch_config", appSettings.optString("tt_tlog_log_check_switch_config"));
                mCachedSettings.remove("tt_tlog_log_check_switch_config");
            }
        }
        // Runs even when appSettings is null, and the update token is recorded only after the
        // writes are applied.
        mStorage.apply();
        metaInfo.setStorageKeyUpdateToken("model_tlog_setting_com.bytedance.tlog.config.ILogSetting", data.getToken());
    }

}
