/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api.annotation;

import com.bytedance.news.common.settings.api.SettingsData;

/** A server-driven settings interface; its implementation copies new values into its storage. */
public interface ISettings {
    void updateSettings(SettingsData settingsData);
}
