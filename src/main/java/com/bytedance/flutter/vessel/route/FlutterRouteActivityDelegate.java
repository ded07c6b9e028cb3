/*
 * Ties the shared route page delegate to the surface view type passed to FlutterViewManager.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;

import io.flutter.view.FlutterView;

/**
 * The route page delegate over a surface FlutterView.
 */
public class FlutterRouteActivityDelegate extends RouteActivityDelegate implements FlutterView.b_2 {

    public FlutterRouteActivityDelegate(Activity activity) {
        super(activity);
    }

    @Override
    FlutterViewTransHelper.ViewType viewType() {
        return FlutterViewTransHelper.ViewType.Surface;
    }

    @Override
    public FlutterView getFlutterView() {
        // mFlutterView is already declared FlutterView, so it is returned as is.
        return mFlutterView;
    }
}
