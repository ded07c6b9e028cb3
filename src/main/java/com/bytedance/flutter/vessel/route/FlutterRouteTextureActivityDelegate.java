package com.bytedance.flutter.vessel.route;

import android.app.Activity;

import io.flutter.view.FlutterTextureView;

/**
 * The route page delegate over a FlutterTextureView. Pages of one view token share the view made
 * by the first page, so a token should be used with one view type.
 */
public class FlutterRouteTextureActivityDelegate extends RouteActivityDelegate implements FlutterTextureView.b_2 {

    public FlutterRouteTextureActivityDelegate(Activity activity) {
        super(activity);
    }

    @Override
    FlutterViewTransHelper.ViewType viewType() {
        return FlutterViewTransHelper.ViewType.Texture;
    }

    @Override
    public FlutterTextureView getFlutterView() {
        return mFlutterView instanceof FlutterTextureView ? (FlutterTextureView) mFlutterView : null;
    }
}
