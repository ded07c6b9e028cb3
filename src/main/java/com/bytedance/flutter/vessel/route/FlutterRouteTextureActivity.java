/*
 * Android activity that does the same forwarding as the plain route activity, but around
 * FlutterRouteTextureActivityDelegate and a FlutterTextureView. One delegate instance, created
 * with this activity, is reached through four interface-typed fields for events, the view, the
 * plugin registry and route callbacks. super and delegate calls are ordered per callback:
 * framework first in onCreate, onStart, onResume, onPause and onPostResume, delegate first in
 * onStop, onDestroy and the save and restore of instance state. Back presses and activity results
 * fall through to the framework only when the delegate leaves them unhandled. Protected hooks let
 * subclasses change the cover view, transition drawable and launch transition.
 */
package com.bytedance.flutter.vessel.route;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterTextureView;

import java.util.Map;

/**
 * 对FlutterRouteTextureActivityDelegate 代理调用，委派模式
 * 基于FlutterTextureView的路由Activity
 */
public class FlutterRouteTextureActivity extends AppCompatActivity implements RouteAppPlugin.IRouteCallback, PluginRegistry, FlutterTextureView.b_2 {
    /**
     * Created while fields initialize, before onCreate runs; the fields that follow all refer to
     * this one object.
     */
    private final FlutterRouteTextureActivityDelegate delegate = new FlutterRouteTextureActivityDelegate(this);
    private final io.flutter.app.b_2 eventDelegate = delegate;
    private final FlutterTextureView.b_2 viewProvider = delegate;
    private final PluginRegistry pluginRegistry = delegate;
    private final RouteAppPlugin.IRouteCallback routeCallback = delegate;

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void onFrameShown() {
    }


    protected boolean showCoverViewWhenFinish() {
        return true;
    }


    /**
     * Default drawable is taken from the activity theme through the delegate.
     */
    protected Drawable getTransitionScreenDrawable() {
        return delegate.getLaunchScreenDrawableFromActivityTheme();
    }


    final protected View getCoverView() {
        return delegate.getCoverView();
    }


    /**
     * Returns false, so there is no launch transition unless a subclass enables it.
     */
    protected boolean useLaunchTransition() {
        return false;
    }


    protected boolean isViewActive() {
        return delegate.isViewActive();
    }


    public String getUniquePageName() {
        return delegate.getUniqueRouteName();
    }


    @Override
    public FlutterTextureView getFlutterView() {
        // Returns the texture-based view held by the delegate.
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
        // The delegate runs after super.onCreate, once the activity itself is set up.
        eventDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The delegate adds its state to outState before the framework saves the rest.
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
        // Delegate cleanup happens before super.onDestroy.
        eventDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // true from the delegate means the press is consumed and the activity stays; false lets
        // the framework handle it.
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
        // Not forwarded to super; the delegate alone handles permission results.
        eventDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework sees the result only when the delegate returns false.
        if (!eventDelegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super is not called; only the delegate receives the new intent.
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
        // Passes the route channel readiness signal to the delegate.
        routeCallback.onRouteChannelReady();
    }

    @Override
    public void finishPage(Map<String, Object> params) {
        // The delegate finishes the page with these params.
        delegate.finishPage(params);
    }
}
