/*
 * Android activity that hands almost every lifecycle callback, result callback and plugin-registry
 * query to one FlutterRouteActivityDelegate built around this activity. The delegate is held once
 * and reached through four interface-typed fields, so each forwarded call goes through the
 * interface the delegate implements for it. The order of super and delegate calls varies by
 * callback: on creation and on the way to resume the framework runs first, while in onStop and
 * onDestroy the delegate runs first. Back presses and activity results reach the framework only
 * when the delegate reports it did not handle them. Subclasses adjust behaviour through the
 * protected hooks.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

import java.util.Map;

/**
 * 对FlutterRouteActivityDelegate 代理调用，委派模式
 * 普通路由Activity
 */
public class FlutterRouteActivity extends AppCompatActivity implements RouteAppPlugin.IRouteCallback, PluginRegistry, FlutterView.b_2 {
    /**
     * Built during field initialization, before onCreate, with a reference to this activity; the
     * four fields below are this same object viewed through different interfaces.
     */
    private final FlutterRouteActivityDelegate delegate = new FlutterRouteActivityDelegate(this);
    private final io.flutter.app.b_2 eventDelegate = delegate;
    private final FlutterView.b_2 viewProvider = delegate;
    private final PluginRegistry pluginRegistry = delegate;
    private final RouteAppPlugin.IRouteCallback routeCallback = delegate;


    /**
     * Empty by default, so subclasses override it only when they need to react.
     */
    protected void onFrameShown() {
    }


    protected boolean showCoverViewWhenFinish() {
        return true;
    }


    /**
     * By default the drawable comes from the activity theme, read by the delegate.
     */
    protected Drawable getTransitionScreenDrawable() {
        return delegate.getLaunchScreenDrawableFromActivityTheme();
    }


    final protected View getCoverView() {
        return delegate.getCoverView();
    }


    /**
     * Launch transition is off unless a subclass returns true.
     */
    protected boolean useLaunchTransition() {
        return false;
    }


    protected boolean isViewActive() {
        return delegate.isViewActive();
    }


    /**
     * The page name is the delegate's unique route name.
     */
    public String getUniquePageName() {
        return delegate.getUniqueRouteName();
    }

    @Override
    public FlutterView getFlutterView() {
        return viewProvider.getFlutterView();
    }

    @Override
    final public boolean hasPlugin(String key) {
        return pluginRegistry.hasPlugin(key);
    }

    @Override
    final public <T> T valuePublishedByPlugin(String pluginKey) {
        return pluginRegistry.valuePublishedByPlugin(pluginKey);
    }

    @Override
    final public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return pluginRegistry.registrarFor(pluginKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, so the activity is initialized before the delegate builds on
        // it.
        eventDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The delegate writes into outState before the framework performs its own save.
        delegate.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        delegate.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventDelegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventDelegate.onResume();
    }

    @Override
    protected void onDestroy() {
        // The delegate tears down before super.onDestroy, while the activity has not yet finished
        // destroying.
        eventDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The delegate returns true when it consumed the press; only otherwise does the default
        // handling (finishing the activity) run.
        if (!eventDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onStop() {
        eventDelegate.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventDelegate.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        eventDelegate.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called, so only the delegate sees permission results.
        eventDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same pattern as back: the framework handles the result only when the delegate does not.
        if (!eventDelegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super is not called; the new intent goes only to the delegate.
        eventDelegate.onNewIntent(intent);
    }

    @Override
    public void onUserLeaveHint() {
        eventDelegate.onUserLeaveHint();
    }

    @Override
    public void onTrimMemory(int level) {
        eventDelegate.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        eventDelegate.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        eventDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRouteChannelReady() {
        routeCallback.onRouteChannelReady();
    }


    @Override
    public void finishPage(Map<String, Object> params) {
        // Closing the page with result params is left entirely to the delegate.
        delegate.finishPage(params);
    }
}
