package com.bytedance.flutter.vessel.route.viewbuilder;

/**
 * Told once when a route view shows its route's first frame.
 */
public interface RouteFirstFrameCallback {
    void onRouteFirstFrame();
}
