/*
 * Common contract of the texture and surface Flutter views, so FlutterViewBuilder can configure
 * either through the same lifecycle, routing and run methods.
 */
package com.bytedance.flutter.vessel.route.viewbuilder;

import android.support.annotation.Nullable;
import android.view.ViewParent;

import io.flutter.view.c_2;
import io.flutter.view.d_2;

public interface IDynamicFlutterView {

    void addRouteFirstFrameCallback(RouteFirstFrameCallback callback);

    /**
     * view onStart life cycle
     */
    void onStart();

    /**
     * view onPause life cycle
     */
    void onPause();

    /**
     * view onStop life cycle
     */
    void onStop();

    /**
     * view onPostResume life cycle
     */
    void onPostResume();

    /**
     * view destroy()
     */
    void destroy();

    io.flutter.app.c_2 getPluginRegistry();

    void runFromBundle(d_2 args);

    /**
     * Pushes the configured route; the shown implementations skip it when already pushed or no
     * route is set.
     */
    void tryNavigateToRoute();

    void popCurrentRoute();

    c_2 getFlutterNativeView();

    boolean isRoutePushed();

    void setAlpha(float alpha);

    ViewParent getParent();

    String getUniqueRouteName();

    /**
     * Starts the app, then lets the callback register plugins before navigating.
     */
    void runApp(@Nullable PluginRegisterCallback pluginRegisterCallback);
}
