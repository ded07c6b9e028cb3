/*
 * Serves three image configs (tt_awebp_config, tt_image_retry_strategy, tt_fresco_config) as
 * parsed objects. updateSettings copies their raw JSON strings from a SettingsData into Storage
 * and evicts the matching entries from mCachedSettings. Each getter then marks its key as exposed
 * and returns the cached object if there is one. Otherwise it parses the stored string, falls back
 * to a default model when nothing is stored, and caches the result. Parsed objects are therefore
 * shared by all callers until the next update evicts their key.
 */
package com.bytedance.article.common.settings;

import com.bytedance.article.common.settings.model.AwebpConfigModel;
import com.bytedance.article.common.settings.model.TTFrescoConfigModel;
import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.news.common.settings.api.Storage;
import com.bytedance.news.common.settings.api.exposed.ExposedManager;
import com.bytedance.news.common.settings.internal.GlobalConfig;
import com.bytedance.news.common.settings.internal.InstanceCache;
import com.bytedance.news.common.settings.internal.InstanceCreator;
import com.bytedance.news.common.settings.internal.LocalCache;
import com.bytedance.news.common.settings.internal.MetaInfo;
import com.ss.android.image.retry.RetrySettingModel;

public class ImageSettings$$Impl implements ImageSettings {

    /**
     * Compared in updateSettings with the version MetaInfo holds for this module's key; a mismatch
     * forces a reload from the local cache.
     */
    private static final int VERSION = -1256581018;
    private final static com.google.gson.Gson GSON = new com.google.gson.Gson();
    private com.bytedance.news.common.settings.api.Storage mStorage;
    private com.bytedance.news.common.settings.api.exposed.ExposedManager mExposedManager;
    private final java.util.concurrent.ConcurrentHashMap<String, Object> mStickySettings = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap<String, Object> mTransientSettings = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Parsed objects keyed by setting name, filled lazily by the getters and emptied per key by
     * updateSettings so that the next read parses Storage again.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Object> mCachedSettings = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Supplies the default models and the retry converter through InstanceCache; a class not
     * listed here yields null.
     */
    private final InstanceCreator mInstanceCreator = new InstanceCreator() {
        @Override
        public <T> T create(Class<T> clz) {
            if (clz == com.bytedance.article.common.settings.model.DefaultAwebpConfigModel.class) {
                return (T) new com.bytedance.article.common.settings.model.DefaultAwebpConfigModel();
            }
            if (clz == com.ss.android.image.retry.DefaultRetrySettingModel.class) {
                return (T) new com.ss.android.image.retry.DefaultRetrySettingModel();
            }
            if (clz == com.ss.android.image.retry.RetrySettingConverter.class) {
                return (T) new com.ss.android.image.retry.RetrySettingConverter();
            }
            if (clz == com.bytedance.article.common.settings.model.DefaultFrescoConfigModel.class) {
                return (T) new com.bytedance.article.common.settings.model.DefaultFrescoConfigModel();
            }
            return null;
        }
    };

    public ImageSettings$$Impl(Storage storage) {
        mStorage = storage;
        mExposedManager = ExposedManager.getInstance(GlobalConfig.getContext());
    }

    @Override
    public AwebpConfigModel getAwebpConfig() {
        // Marked on every call, including cache hits, before any lookup.
        mExposedManager.markExposed("tt_awebp_config");
        AwebpConfigModel value;
        if (mCachedSettings.containsKey("tt_awebp_config")) {
            value = (AwebpConfigModel) mCachedSettings.get("tt_awebp_config");
            // ConcurrentHashMap holds no null values, so null here means the entry vanished
            // between containsKey and get, for example through a concurrent updateSettings; the
            // default model is returned for that read.
            if (value == null) {
                value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultAwebpConfigModel.class, mInstanceCreator).create();
            }
        } else {
            if (mStorage != null && mStorage.contains("tt_awebp_config")) {
                String json = mStorage.getString("tt_awebp_config");
                // Malformed stored JSON makes Gson throw. The default model is then used and
                // cached, so the bad string is not parsed again until updateSettings replaces it.
                try {
                    value = GSON.fromJson(json, new com.google.gson.reflect.TypeToken<AwebpConfigModel>(){}.getType());
                } catch (Exception e) {
                    value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultAwebpConfigModel.class, mInstanceCreator).create();
                    e.printStackTrace();
                }
            } else {
                // use default value instead
                value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultAwebpConfigModel.class, mInstanceCreator).create();
            }
            // A null result is returned to the caller but not cached, so the next call repeats the
            // Storage read and parse.
            if (value != null) {
                mCachedSettings.put("tt_awebp_config", value);
            }
        }
        return value;
    }

    @Override
    public RetrySettingModel getRetrySettingModel() {
        mExposedManager.markExposed("tt_image_retry_strategy");
        RetrySettingModel value;
        if (mCachedSettings.containsKey("tt_image_retry_strategy")) {
            value = (RetrySettingModel) mCachedSettings.get("tt_image_retry_strategy");
            if (value == null) {
                value = InstanceCache.obtain(com.ss.android.image.retry.DefaultRetrySettingModel.class, mInstanceCreator).create();
            }
        } else {
            if (mStorage != null && mStorage.contains("tt_image_retry_strategy")) {
                String json = mStorage.getString("tt_image_retry_strategy");
                // Converted by RetrySettingConverter instead of Gson, with no catch here, so any
                // exception the converter throws reaches the caller and nothing is cached.
                value = InstanceCache.obtain(com.ss.android.image.retry.RetrySettingConverter.class, mInstanceCreator).to(json);
            } else {
                // use default value instead
                value = InstanceCache.obtain(com.ss.android.image.retry.DefaultRetrySettingModel.class, mInstanceCreator).create();
            }
            if (value != null) {
                mCachedSettings.put("tt_image_retry_strategy", value);
            }
        }
        return value;
    }

    @Override
    public TTFrescoConfigModel getTTFrescoConfig() {
        mExposedManager.markExposed("tt_fresco_config");
        TTFrescoConfigModel value;
        if (mCachedSettings.containsKey("tt_fresco_config")) {
            value = (TTFrescoConfigModel) mCachedSettings.get("tt_fresco_config");
            if (value == null) {
                value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultFrescoConfigModel.class, mInstanceCreator).create();
            }
        } else {
            if (mStorage != null && mStorage.contains("tt_fresco_config")) {
                String json = mStorage.getString("tt_fresco_config");
                try {
                    value = GSON.fromJson(json, new com.google.gson.reflect.TypeToken<TTFrescoConfigModel>(){}.getType());
                } catch (Exception e) {
                    value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultFrescoConfigModel.class, mInstanceCreator).create();
                    e.printStackTrace();
                }
            } else {
                // use default value instead
                value = InstanceCache.obtain(com.bytedance.article.common.settings.model.DefaultFrescoConfigModel.class, mInstanceCreator).create();
            }
            if (value != null) {
                mCachedSettings.put("tt_fresco_config", value);
            }
        }
        return value;
    }

    @Override
    public void updateSettings(SettingsData settingsData) {
        // MetaInfo tracks, per storage key, the settings version and the last update token; the
        // key joins the interface's storageKey with the interface's full name.
        MetaInfo metaInfo = MetaInfo.getInstance(GlobalConfig.getContext());
        com.bytedance.news.common.settings.api.SettingsData data = settingsData;
        // A null argument means no data was passed in. Data is then taken from LocalCache only if
        // the version changed or MetaInfo reports that an update is needed; otherwise it stays
        // null and the method ends without changes.
        if (data == null) {
            // use local cache
            int localVersion = metaInfo.getSettingsVersion("module_image_settings_com.bytedance.article.common.settings.ImageSettings");
            // Example: if MetaInfo holds a version other than VERSION, VERSION is saved first and
            // the local settings data is loaded, so the next null call skips this branch and goes
            // to the needUpdate check.
            if (VERSION != localVersion) {
                // data out of date
                metaInfo.setSettingsVersion("module_image_settings_com.bytedance.article.common.settings.ImageSettings", VERSION);
                data = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
            } else if (metaInfo.needUpdate("module_image_settings_com.bytedance.article.common.settings.ImageSettings", "")) {
                data = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
            }
        }
        // Without Storage nothing is written and no token is recorded, even when data is present.
        if (data != null && mStorage != null) {
            org.json.JSONObject appSettings = data.getAppSettings();
            if (appSettings != null) {
                if (appSettings.has("tt_awebp_config")) {
                    // optString stores the JSON value in its string form. Only keys present in
                    // appSettings are overwritten, so absent keys keep their previous stored value
                    // and cached object.
                    mStorage.putString("tt_awebp_config", appSettings.optString("tt_awebp_config"));
                    // Evicting after the write makes the next getter call parse the new string
                    // instead of returning the previous object.
                    mCachedSettings.remove("tt_awebp_config");
                }
                if (appSettings.has("tt_image_retry_strategy")) {
                    mStorage.putString("tt_image_retry_strategy", appSettings.optString("tt_image_retry_strategy"));
                    mCachedSettings.remove("tt_image_retry_strategy");
                }
                if (appSettings.has("tt_fresco_config")) {
                    mStorage.putString("tt_fresco_config", appSettings.optString("tt_fresco_config"));
                    mCachedSettings.remove("tt_fresco_config");
                }
            }
            // apply is called once after all puts, even when appSettings is null and nothing was
            // put.
            mStorage.apply();
            // The token is saved under the same key MetaInfo uses for the version and needUpdate
            // checks.
            metaInfo.setStorageKeyUpdateToken("module_image_settings_com.bytedance.article.common.settings.ImageSettings", data.getToken());
        }
    }

}
