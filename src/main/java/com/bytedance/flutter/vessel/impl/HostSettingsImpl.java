package com.bytedance.flutter.vessel.impl;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.host.api.IHostSettingsService;
import com.bytedance.news.common.settings.SettingsManager;

import org.json.JSONObject;

/**
 * Settings are read from SettingsManager's in-memory app settings. getAllSettings returns "{}"
 * when those are null.
 */
public class HostSettingsImpl implements IHostSettingsService {

    @Override
    public Object getSettings(String key, boolean fromUpdate) {
        JSONObject settings = SettingsManager.obtainSettingsFast(VesselManager.getInstance().getContext()).getAppSettings();
        if (settings != null && key != null) {
            // Descends along the dot-separated key, stopping before the last level
            String[] levels = key.split("\\.");
            for (int i = 0; i < levels.length; i++) {
                Object res = settings.opt(levels[i]);
                // A missing or non-object level is skipped, which leaves settings at the last
                // object reached.
                if (i != levels.length - 1 && res instanceof JSONObject) {
                    settings = (JSONObject) res;
                }
            }
            // Returns the value of the last level: for "a.b.c" the value under c in the object at a.b.
            return settings.opt(levels[levels.length - 1]);
        }
        return null;
    }

    @Override
    public String getAllSettings() {
        JSONObject settings = SettingsManager.obtainSettingsFast(VesselManager.getInstance().getContext()).getAppSettings();
        return (null != settings)? settings.toString() : "{}";
    }
}
