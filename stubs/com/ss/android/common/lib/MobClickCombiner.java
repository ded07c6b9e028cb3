/* Stand-in for the common library's MobClickCombiner: v1 (category/tag/label) analytics events and page resume/pause,
 * handed to AppLog. */
package com.ss.android.common.lib;

import android.content.Context;

import org.json.JSONObject;

public class MobClickCombiner {
    public static void onEvent(Context context, String category, String tag, String label, long value,
            long extValue, JSONObject extJson) {
        com.bytedance.applog.AppLog.onEvent(category, tag, label, value, extValue, extJson);
    }

    /** A page comes to the front (page enter event, session kept alive). */
    public static void onResume(Context context) {
        com.bytedance.applog.AppLog.onResume(context);
    }

    /** A page leaves the front. */
    public static void onPause(Context context) {
        com.bytedance.applog.AppLog.onPause(context);
    }
}
