/*
 * Provides three locally stored image preferences (load_image_pref,
 * is_image_display_mode_changed_by_user, clear_cache_time) on top of the Storage given to the
 * constructor. Each getter reads Storage first. When the key is missing, it asks the registered
 * migrations in list order and copies the first value found into Storage, so the legacy source is
 * read only until that copy is made. Setters write straight to Storage and apply. With a null
 * Storage, getters return the type default (0 or false) and setters do nothing.
 */
package com.bytedance.article.common.settings;

import com.bytedance.news.common.settings.api.Migration;
import com.bytedance.news.common.settings.api.Storage;
import com.bytedance.news.common.settings.internal.InstanceCache;
import com.bytedance.news.common.settings.internal.InstanceCreator;
import com.bytedance.news.common.settings.internal.JsonUtil;

public class ImageLocalSettings$$Impl implements ImageLocalSettings {

    private final static com.google.gson.Gson GSON = new com.google.gson.Gson();
    private com.bytedance.news.common.settings.api.Storage mStorage;
    private final java.util.concurrent.ConcurrentHashMap<String, Object> mCachedSettings = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.ArrayList<Migration> mMigrations = new java.util.ArrayList<>();
    /**
     * Builds migration instances on request; only ImageSettingMigration is known, and any other
     * class yields null.
     */
    private final InstanceCreator mInstanceCreator = new InstanceCreator() {
        @Override
        public <T> T create(Class<T> clz) {
            if (clz == com.bytedance.article.common.settings.ImageSettingMigration.class) {
                return (T) new com.bytedance.article.common.settings.ImageSettingMigration();
            }
            return null;
        }
    };

    public ImageLocalSettings$$Impl(Storage storage) {
        mStorage = storage;

        // The only migration registered, so legacy values come solely from ImageSettingMigration,
        // obtained through InstanceCache with mInstanceCreator.
        mMigrations.add(InstanceCache.obtain(com.bytedance.article.common.settings.ImageSettingMigration.class, mInstanceCreator));
    }

    @Override
    public int getLoadImagePref() {
        // check local
        if (mStorage != null && mStorage.contains("load_image_pref")) {
           return mStorage.getInt("load_image_pref");
        }
        // check migration
        for (Migration migration : mMigrations) {
            // The mStorage check means a migrated value is never returned without being persisted:
            // with no Storage the loop finds nothing and 0 is returned. Example: Storage lacks the
            // key and the migration holds 2, so 2 is written, applied and returned, and the next
            // call reads 2 from Storage directly.
            if (migration.contains("load_image_pref") && mStorage != null) {
                int value = migration.getInt("load_image_pref");
                mStorage.putInt("load_image_pref", value);
                mStorage.apply();
                return value;
            }
        }
        return 0;
    }

    @Override
    public void setLoadImagepref(int loadImagepref) {
        if (mStorage != null) {
            mStorage.putInt("load_image_pref", loadImagepref);
            mStorage.apply();
        }
    }

    @Override
    public boolean getIsImageDisplayModeChangedByUser() {
        // check local
        if (mStorage != null && mStorage.contains("is_image_display_mode_changed_by_user")) {
           return mStorage.getBoolean("is_image_display_mode_changed_by_user");
        }
        // check migration
        for (Migration migration : mMigrations) {
            if (migration.contains("is_image_display_mode_changed_by_user") && mStorage != null) {
                // Unlike the int and long getters, the boolean is read through JsonUtil.optBoolean
                // with the migration and key rather than through migration.getBoolean.
                boolean value = JsonUtil.optBoolean(migration, "is_image_display_mode_changed_by_user");
                mStorage.putBoolean("is_image_display_mode_changed_by_user", value);
                mStorage.apply();
                return value;
            }
        }
        return false;
    }

    @Override
    public void setIsImageDisplayModeChangedByUser(boolean isImageDisplayModeChangedByUser) {
        if (mStorage != null) {
            mStorage.putBoolean("is_image_display_mode_changed_by_user", isImageDisplayModeChangedByUser);
            mStorage.apply();
        }
    }

    @Override
    public long getClearCacheTime() {
        // check local
        if (mStorage != null && mStorage.contains("clear_cache_time")) {
           return mStorage.getLong("clear_cache_time");
        }
        // check migration
        for (Migration migration : mMigrations) {
            if (migration.contains("clear_cache_time") && mStorage != null) {
                long value = migration.getLong("clear_cache_time");
                mStorage.putLong("clear_cache_time", value);
                mStorage.apply();
                return value;
            }
        }
        return 0;
    }

    @Override
    public void setClearCacheTime(long clearCacheTime) {
        if (mStorage != null) {
            mStorage.putLong("clear_cache_time", clearCacheTime);
            mStorage.apply();
        }
    }

}
