package com.bytedance.flutter.vessel.host.api;

/**
 * The host's log (ALog) for the Dart side, one method per level.
 */
public interface IHostAlogService {
    void verbose(String tag, String message);

    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);
}
