/*
 * Hosts a Flutter app in a FlutterView and pushes one route into it through RouteAppPlugin. runApp
 * starts the bundle, lets the caller register plugins, then calls tryNavigateToRoute, and
 * onRouteChannelReady retries if the channel was not ready. A successful navigateTo sets
 * mIsRoutePushed and fires the queued first-frame callbacks. onFirstFrame fires them itself only
 * when there is no route or it is already pushed. popCurrentRoute pops by the unique name and
 * clears it.
 */
package com.bytedance.flutter.vessel.route.viewbuilder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.utils.RouteUtils;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.view.FlutterView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DynamicFlutterSurfaceView extends FlutterView implements
        RouteAppPlugin.IRouteCallback, IDynamicFlutterView {

    private String mRoute;

    /**
     * Key under which this view registers with RouteAppPlugin and is popped; null after
     * popCurrentRoute.
     */
    private String mUniqueRouteName;
    private final BasicMessageChannel<String> lifecycleMessages =
            new BasicMessageChannel<>(this, "flutter/lifecycle", StringCodec.INSTANCE);
    /**
     * Callbacks waiting for the route's first frame; each runs at most once because the list is
     * cleared after firing.
     */
    private final List<RouteFirstFrameCallback> mRouteFirstFrameCallbacks = new LinkedList<>();

    /**
     * True between a successful navigateTo and popCurrentRoute; stops the route from being pushed
     * twice.
     */
    private boolean mIsRoutePushed = false;
    private Object mParams;

    public DynamicFlutterSurfaceView(Context context) {
        super(context);
    }

    public DynamicFlutterSurfaceView(Context context, String route, Object params) {
        super(context);
        mRoute = route;
        mParams = params;
        // Joins route and hash code, e.g. route "home" with hash 12345 gives "home_12345", so
        // views on the same route get distinct keys.
        mUniqueRouteName = mRoute + "_" + hashCode();
    }

    @Override
    public void addRouteFirstFrameCallback(RouteFirstFrameCallback callback) {
        mRouteFirstFrameCallbacks.add(callback);
    }

    public void setParams(Object params) {
        mParams = params;
    }

    public void setRoute(String route) {
        mRoute = route;
        mUniqueRouteName = RouteUtils.getUniqueRouteName(route, this);
    }

    public String getUniqueRouteName() {
        return mUniqueRouteName;
    }

    @Override
    public void onFirstFrame() {
        super.onFirstFrame();
        // While a route is still being pushed, the callbacks are left queued for the navigateTo
        // success handler, so they fire once the route is in place.
        if (TextUtils.isEmpty(mRoute) || mIsRoutePushed) {
            performRouteFirstFrameCallback();
        }
        // The first-frame event is reported whether or not any callbacks ran.
        VesselMonitor.getInstance().sendPageFpEvent(mUniqueRouteName);
    }

    private void performRouteFirstFrameCallback() {
        for (RouteFirstFrameCallback callback : mRouteFirstFrameCallbacks) {
            callback.onRouteFirstFrame();
        }
        mRouteFirstFrameCallbacks.clear();
    }

    @Override
    public void onPostResume() {
        // Sends the resumed state as a plain string over the flutter/lifecycle channel.
        lifecycleMessages.send("AppLifecycleState.resumed");
    }

    @Override
    public void onRouteChannelReady() {
        tryNavigateToRoute();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Returning false declines every hover event instead of handing it to FlutterView.
        return false;
    }

    @Override
    public void finishPage(Map<String, Object> params) {
    }

    @Override
    public boolean isRoutePushed() {
        return mIsRoutePushed;
    }

    @Override
    public void tryNavigateToRoute() {
        if (mIsRoutePushed || TextUtils.isEmpty(mRoute)) {
            return;
        }

        RouteAppPlugin routeAppPlugin = RouteAppPlugin.getRouteAppPluginFromRegistry(getPluginRegistry());
        if (routeAppPlugin != null) {
            // Registration comes before the readiness check; when the channel is not ready nothing
            // is sent, and the push waits for onRouteChannelReady to call this method again.
            routeAppPlugin.registerRouteCallback(mUniqueRouteName, DynamicFlutterSurfaceView.this);

            if(routeAppPlugin.isRouteChannelReady()) {
                routeAppPlugin.navigateTo(mRoute, mUniqueRouteName, mParams, new MethodChannel.Result() {

                    @Override
                    public void success(@Nullable Object o) {
                        mIsRoutePushed = true;
                        // Runs the callbacks that onFirstFrame left queued while the route was not
                        // yet pushed.
                        performRouteFirstFrameCallback();
                    }

                    @Override
                    public void error(String s, @Nullable String s1, @Nullable Object o) {

                    }

                    @Override
                    public void notImplemented() {

                    }
                });
            }
        }
    }

    @Override
    public void popCurrentRoute() {
        // An empty unique name means this view has already popped, so a repeated call stops here.
        if (TextUtils.isEmpty(mRoute) || TextUtils.isEmpty(mUniqueRouteName) ||
                getFlutterNativeView() == null) {
            return;
        }

        RouteAppPlugin routeAppPlugin = RouteAppPlugin.getRouteAppPluginFromRegistry(
                getPluginRegistry());

        if (routeAppPlugin != null) {
            routeAppPlugin.popFlutter(mUniqueRouteName);
        }

        mIsRoutePushed = false;
        // With the name cleared, any further pop returns early, and isRoutePushed reports false.
        mUniqueRouteName = null;
    }

    @Override
    public void runApp(@Nullable PluginRegisterCallback pluginRegisterCallback) {
        io.flutter.view.d_2 args = new io.flutter.view.d_2();
        args.a = io.flutter.view.FlutterMain.findAppBundlePath(getContext().getApplicationContext());
        args.b = "main";
        runFromBundle(args);
        // Plugins are registered before tryNavigateToRoute looks up RouteAppPlugin in the
        // registry, so a plugin added here can be found.
        if (pluginRegisterCallback != null)
            pluginRegisterCallback.onPluginRegister(getPluginRegistry());
        tryNavigateToRoute();
    }
}
