/* Stand-in for the push SDK's event outlet (the app forwards to analytics). */
package com.bytedance.push.interfaze;

import android.content.Context;

import org.json.JSONObject;

public interface IEventSender {
    void onEventV3(String event, JSONObject params);

    void onEvent(Context context, String category, String tag, String label, long value, long extValue, JSONObject params);
}
