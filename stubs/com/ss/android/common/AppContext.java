/* Stand-in for the common app-identity interface that the legacy analytics and device register read. */
package com.ss.android.common;

import android.content.Context;

public interface AppContext {
    Context getContext();

    String getStringAppName();

    String getAppName();

    String getVersion();

    String getFeedbackAppKey();

    String getChannel();

    String getTweakedChannel();

    String getAbClient();

    long getAbFlag();

    String getAbVersion();

    String getAbGroup();

    String getAbFeature();

    String getDeviceId();

    int getVersionCode();

    int getUpdateVersionCode();

    int getManifestVersionCode();

    String getManifestVersion();

    int getAid();
}
