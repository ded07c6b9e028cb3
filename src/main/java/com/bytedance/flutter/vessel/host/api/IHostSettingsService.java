package com.bytedance.flutter.vessel.host.api;

/**
 * The host's server settings: one value by dotted key ("a.b.c"), or all of them as JSON text.
 */
public interface IHostSettingsService {
    Object getSettings(String key, boolean fromUpdate);

    String getAllSettings();
}
