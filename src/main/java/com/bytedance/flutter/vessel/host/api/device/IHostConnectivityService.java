package com.bytedance.flutter.vessel.host.api.device;

/**
 * Network state: the connection kind as a code (wifi 0, mobile 1, none 2) and the Wi-Fi name.
 */
public interface IHostConnectivityService {
    int checkConnectivity();

    String getWifiName();
}
