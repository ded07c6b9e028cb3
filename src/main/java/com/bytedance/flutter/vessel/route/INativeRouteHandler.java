package com.bytedance.flutter.vessel.route;

import android.app.Activity;

import java.util.Map;

/**
 * Opens a native page when Dart calls openNativeRoute on tt_route_app.
 */
public interface INativeRouteHandler {
    void handleNativeRoute(Activity activity, String openUrl, Map extras);
}
