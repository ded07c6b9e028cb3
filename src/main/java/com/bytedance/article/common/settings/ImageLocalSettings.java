package com.bytedance.article.common.settings;

import com.bytedance.news.common.settings.api.annotation.LocalSettings;

/**
 * Image preferences kept on the device only (never sent by the server): the load-image mode, whether
 * the user chose it, and when the image cache was last cleared. Older values are migrated from the
 * "app_setting" preferences by ImageSettingMigration (see ImageLocalSettings$$Impl).
 */
@LocalSettings(storageKey = "module_image_local_settings")
public interface ImageLocalSettings {

    int getLoadImagePref();

    void setLoadImagepref(int loadImagepref);

    boolean getIsImageDisplayModeChangedByUser();

    void setIsImageDisplayModeChangedByUser(boolean isImageDisplayModeChangedByUser);

    long getClearCacheTime();

    void setClearCacheTime(long clearCacheTime);
}
