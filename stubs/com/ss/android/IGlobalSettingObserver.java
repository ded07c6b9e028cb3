/* Stand-in for the host's global-settings observer interface (com.ss.android): what a module hears when app settings load, arrive or change. */
package com.ss.android;

import android.content.SharedPreferences;

import org.json.JSONObject;

public interface IGlobalSettingObserver {
    void onSaveData(SharedPreferences.Editor editor);

    void onLoadData(SharedPreferences localLogConfig);

    void onGetUserData(JSONObject json);

    /** New app settings; true when the observer changed something that must be saved. */
    boolean onGetAppData(JSONObject appSettings);

    void onLogConfigUpdate();

    void onAccountRefresh();

    void checkSettingChanges(boolean isMobileNetwork);

    void onSettingisOk();
}
