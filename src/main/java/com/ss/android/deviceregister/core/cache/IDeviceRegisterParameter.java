package com.ss.android.deviceregister.core.cache;

/** Where device-made ids are kept. */
public interface IDeviceRegisterParameter {
    String getDeviceId();

    String getOpenUdid();

    String getClientUdid();

    void clear(String key);
}
