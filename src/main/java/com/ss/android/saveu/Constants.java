package com.ss.android.saveu;

/** Addresses of the saveu module. */
public class Constants {

    /** Module settings: the local plugin and patch versions go up, the ones to fetch come back. */
    private static final String MODULE_SETTING_URL = "https://saveu.example/service/settings/v2/";

    public static String getModuleSettingUrl() {
        return MODULE_SETTING_URL;
    }
}
