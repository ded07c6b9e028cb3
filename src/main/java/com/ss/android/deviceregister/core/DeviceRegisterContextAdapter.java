/*
 * Adapts a DeviceRegisterContext to AppContext, so code written against AppContext, such as
 * RegistrationHeaderHelper, can read the app identity. Most getters forward to the wrapped
 * context.
 */
package com.ss.android.deviceregister.core;

import android.content.Context;

import com.ss.android.common.AppContext;
import com.ss.android.deviceregister.DeviceRegisterContext;

/** Shows a DeviceRegisterContext as the common AppContext. */
public class DeviceRegisterContextAdapter implements AppContext {
    private final DeviceRegisterContext mContext;

    public DeviceRegisterContextAdapter(DeviceRegisterContext context) {
        mContext = context;
    }

    @Override public Context getContext() { return mContext.getContext(); }
    /**
     * Both app-name getters return the same value.
     */
    @Override public String getStringAppName() { return mContext.getAppName(); }
    @Override public String getAppName() { return mContext.getAppName(); }
    @Override public String getVersion() { return mContext.getVersion(); }
    /**
     * No feedback key or A/B values exist on this side: these getters return null, or 0 for the
     * flag.
     */
    @Override public String getFeedbackAppKey() { return null; }
    @Override public String getChannel() { return mContext.getChannel(); }
    @Override public String getTweakedChannel() { return mContext.getTweakedChannel(); }
    @Override public String getAbClient() { return null; }
    @Override public long getAbFlag() { return 0; }
    @Override public String getAbVersion() { return null; }
    @Override public String getAbGroup() { return null; }
    @Override public String getAbFeature() { return null; }
    /**
     * The device id comes from DeviceRegisterManager's static getter, not from the wrapped
     * context.
     */
    @Override public String getDeviceId() { return com.ss.android.deviceregister.DeviceRegisterManager.getDeviceId(); }
    @Override public int getVersionCode() { return mContext.getVersionCode(); }
    @Override public int getUpdateVersionCode() { return mContext.getUpdateVersionCode(); }
    @Override public int getManifestVersionCode() { return mContext.getManifestVersionCode(); }
    @Override public String getManifestVersion() { return mContext.getManifestVersion(); }
    @Override public int getAid() { return mContext.getAid(); }
}
