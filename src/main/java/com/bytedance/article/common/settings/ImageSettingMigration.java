/*
 * Reads legacy preference values from the app's "app_setting" SharedPreferences so settings code
 * can migrate them. Each getter returns a fixed default (0, 0f, false, empty string, empty set)
 * when the key is absent, which is why callers check contains first to tell a stored value from a
 * missing one.
 */
package com.bytedance.article.common.settings;

import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.bytedance.news.common.settings.api.Migration;
import com.bytedance.services.app.common.context.api.AppCommonContext;

public class ImageSettingMigration implements Migration {

    private android.content.SharedPreferences mSharedP;

    public ImageSettingMigration() {
        // Resolved once at construction, so the AppCommonContext service must be registered before
        // this class is instantiated; mode 0 is Context.MODE_PRIVATE.
        mSharedP = ServiceManager.getService(AppCommonContext.class).getContext().getSharedPreferences("app_setting", 0);
    }

    @Override
    public int getInt(String key) {
        return mSharedP.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return mSharedP.getLong(key, 0);
    }

    @Override
    public float getFloat(String key) {
        return mSharedP.getFloat(key, 0f);
    }

    @Override
    public boolean getBoolean(String key) {
        return mSharedP.getBoolean(key, false);
    }

    @Override
    public String getString(String key) {
        return mSharedP.getString(key, "");
    }

    @Override
    public java.util.Set<String> getStringSet(String key) {
        return mSharedP.getStringSet(key, new java.util.HashSet<>());
    }

    @Override
    public boolean contains(String key) {
        return mSharedP.contains(key);
    }

}
