/*
 * Reads the distribution channel from the CHANNEL meta-data entry in the app's manifest. It falls
 * back to "update" when the entry is absent or the package lookup fails.
 */
package com.bytedance.mpaas.bdtracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bytedance.common.utility.Logger;

public class CommonUtils {

    public static final String  APP_CHANNEL_KEY =  "CHANNEL";

    public static final String DEFAULT_APP_CHANNEL="update";
    public static String getAppChannelID(Context context)
    {

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey(APP_CHANNEL_KEY)) {
                Object channelObj = applicationInfo.metaData.get(APP_CHANNEL_KEY);
                // String.valueOf also covers non-string meta-data: a numeric manifest value such
                // as 1001 is stored as an Integer and becomes "1001".
                return String.valueOf(channelObj);
            } else {
                Logger.d("channel key " + APP_CHANNEL_KEY + " does not match, plz check your manifest ");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached both when the key is missing and after NameNotFoundException.
        return DEFAULT_APP_CHANNEL;
    }
}
