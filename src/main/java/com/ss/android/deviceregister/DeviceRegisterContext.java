/*
 * Read by DeviceRegisterContextAdapter, which forwards each getter to the AppContext method of the
 * same meaning; the interface itself holds no state.
 */
package com.ss.android.deviceregister;

import android.content.Context;

/** The app identity that device registration needs. */
public interface DeviceRegisterContext {
    Context getContext();

    int getAid();

    String getAppName();

    String getChannel();

    String getVersion();

    int getVersionCode();

    int getUpdateVersionCode();

    int getManifestVersionCode();

    String getManifestVersion();

    String getTweakedChannel();
}
