/* Stand-in for the host's global-settings service interface (com.ss.android): the app settings it holds. */
package com.ss.android;

import org.json.JSONObject;

public interface IGlobalSettingService {
    /** The app settings last received, or null. */
    JSONObject getAppSetting();
}
