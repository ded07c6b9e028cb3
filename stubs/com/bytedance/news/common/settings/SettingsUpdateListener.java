/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings;

import com.bytedance.news.common.settings.api.SettingsData;

public interface SettingsUpdateListener {
    void onSettingsUpdate(SettingsData data);
}
