/* Stand-in for the push SDK's service. */
package com.bytedance.push;

import android.content.Context;

public interface IPushService {
    void initOnApplication(Configuration configuration);

    void start(String deviceId, String installId, String clientUdid);

    /** A message was opened by the user. */
    void onMessageClicked(Context context, PushBody body);

    boolean isStarted();

    String getToken();
}
