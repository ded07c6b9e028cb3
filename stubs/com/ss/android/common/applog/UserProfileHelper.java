/* Stand-in for the legacy analytics' profile check callback type. */
package com.ss.android.common.applog;

import android.content.Context;

public class UserProfileHelper {
    public interface UserProfileCheckCallback {
        void onCheckSuccess(String appId, Context context, String deviceId, String channel);

        void onCheckFail();
    }
}
