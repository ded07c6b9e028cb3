package com.bytedance.flutter.vessel.host.api.monitor;

import java.util.Map;

/**
 * Analytics events for the Dart side (the old category/label form and the V3 form).
 */
public interface IHostTrackService {
    void sendEvent(String eventName, String category, String label, long value, long extValue, Map<String, String> params);

    void sendEventV3(String event, Map<String, String> params);
}
