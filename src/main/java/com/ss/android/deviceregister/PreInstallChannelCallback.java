package com.ss.android.deviceregister;

/** Supplies the pre-install channel (set by a phone maker) for the register header. */
public interface PreInstallChannelCallback {
    String getChannel();
}
