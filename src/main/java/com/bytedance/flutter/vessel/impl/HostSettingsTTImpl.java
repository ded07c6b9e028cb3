/*
 * Serves host app settings to Flutter in three ways: lookup by dotted key from the settings
 * manager, a full dump from the locally cached JSON in shared preferences, and a push on each
 * settings update through the event center. The dump and the push add the host channel under an
 * extra key, but single-key lookups don't.
 */
package com.bytedance.flutter.vessel.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.bridge.event.VesselEventCenter;
import com.bytedance.flutter.vessel.host.api.IHostSettingsService;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.SettingsUpdateListener;
import com.bytedance.news.common.settings.api.SettingsData;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class HostSettingsTTImpl implements IHostSettingsService {

    /**
     * Key of the cached app settings JSON inside the shared preferences file that getAllSettings
     * reads.
     */
    private static final String KEY_LOCAL_APP_SETTINGS_DATA = "key_local_app_settings_data";

    private static final String KEY_APP_CHANNEL = "app_channel_for_flutter";

    public HostSettingsTTImpl() {
        // Below API 16 no update listener is registered, so Flutter gets no update events, though
        // lookups still work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        SettingsManager.registerListener(new SettingsUpdateListener() {
            @Override
            public void onSettingsUpdate(SettingsData data) {
                if (null != data) {
                    JSONObject object;
                    // A null app settings payload is still forwarded, as an object holding only
                    // the channel.
                    if (data.getAppSettings() == null) {
                        object = new JSONObject();
                    } else {
                        object = data.getAppSettings();
                    }
                    try {
                        object.put(KEY_APP_CHANNEL, VesselEnvironment.getCommonAppValue("channel"));
                        VesselEventCenter.onSettingsUpdated((JsonObject) GsonUtils.toJsonElement(object));
                        // The channel key is added only for the event and removed once it has been
                        // sent; if put throws, no event is sent.
                        object.remove(KEY_APP_CHANNEL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, false);
    }


    @Override
    public Object getSettings(String key, boolean fromUpdate) {
        // Same lookup as HostSettingsImpl: returns the value of the last key level and ignores
        // fromUpdate.
        JSONObject settings = SettingsManager.obtainSettingsFast(VesselManager.getInstance().getContext()).getAppSettings();
        if (settings != null && key != null) {
            // Descends along the dot-separated key, stopping before the last level
            String[] levels = key.split("\\.");
            for (int i = 0; i < levels.length; i++) {
                Object res = settings.opt(levels[i]);
                // Missing or non-object levels don't stop the loop, so settings stays on the last
                // object reached: for "a.x.c" where a.x is a string, c is looked up in a.
                if (i != levels.length - 1 && res instanceof JSONObject) {
                    settings = (JSONObject) res;
                }
            }
            return settings.opt(levels[levels.length - 1]);
        }
        return null;
    }

    @Override
    public String getAllSettings() {
        SharedPreferences sp = VesselManager.getInstance().getContext().getSharedPreferences("__local_settings_data.sp", Context.MODE_PRIVATE);
        String localSettings = sp.getString(KEY_LOCAL_APP_SETTINGS_DATA, "");
        try {
            // If the stored text doesn't parse as a JSON object, the exception is swallowed and
            // the text is returned as read, without the channel.
            JSONObject object = new JSONObject(localSettings);
            object.put(KEY_APP_CHANNEL, VesselEnvironment.getCommonAppValue("channel"));
            localSettings = object.toString();
        } catch (JSONException e) {

        }
        return localSettings;
    }
}
