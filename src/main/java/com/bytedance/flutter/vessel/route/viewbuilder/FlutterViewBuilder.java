/*
 * Creates a texture or surface Flutter view after FlutterMain initialization completes. Setters
 * store options and return the builder for chaining. configView then applies them in order: an
 * optional dill path set by reflection, a lifecycle observer forwarding events to the view, runApp
 * when running immediately, and hiding the view until its route's first frame. By default the view
 * runs immediately and starts transparent, but ON_DESTROY does not destroy it.
 */
package com.bytedance.flutter.vessel.route.viewbuilder;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.flutter.view.FlutterMain;
import io.flutter.view.c_2;

import java.lang.reflect.Method;

public class FlutterViewBuilder {

    private String mRoute;
    private String mDynamicDillPath;
    private PluginRegisterCallback mPluginRegisterCallback;

    private Lifecycle mLifecycle;
    /**
     * Default false, so ON_DESTROY leaves the view alive and the caller must call destroy.
     */
    private boolean mIsDestroyView = false;
    /**
     * When false, configView skips runApp and the caller must call runApp on the built view.
     */
    private boolean mIsRunImmediately = true;
    private boolean mIsTransparentBeforeFirstFrame = true;
    private Object mParams;

    private Context mContext;

    public FlutterViewBuilder(Context context) {
        mContext = context;
    }

    public FlutterViewBuilder setRoute(String route) {
        mRoute = route;
        return this;
    }

    public FlutterViewBuilder setParams(Object params) {
        mParams = params;
        return this;
    }

    public FlutterViewBuilder setDynamicDillPath(String dynamicDillPath) {
        mDynamicDillPath = dynamicDillPath;
        return this;
    }

    public FlutterViewBuilder setLifecycle(Lifecycle lifecycle) {
        mLifecycle = lifecycle;
        return this;
    }

    public FlutterViewBuilder setDestroyView(boolean destroyView) {
        mIsDestroyView = destroyView;
        return this;
    }

    public FlutterViewBuilder setRunImmediately(boolean runImmediately) {
        mIsRunImmediately = runImmediately;
        return this;
    }

    public FlutterViewBuilder setTransparentBeforeFirstFrame(boolean transparentBeforeFirstFrame) {
        mIsTransparentBeforeFirstFrame = transparentBeforeFirstFrame;
        return this;
    }

    public FlutterViewBuilder setPluginRegisterCallback(
            @Nullable PluginRegisterCallback pluginRegisterCallback) {
        mPluginRegisterCallback = pluginRegisterCallback;
        return this;
    }

    public DynamicFlutterTextureView buildTextureView() {
        // Initialization must finish before the view is constructed, so both build methods call
        // this first.
        FlutterMain.ensureInitializationComplete(mContext.getApplicationContext(), null);
        DynamicFlutterTextureView dynamicFlutterView = new DynamicFlutterTextureView(mContext,
                mRoute, mParams);
        configView(dynamicFlutterView);
        return dynamicFlutterView;
    }

    public DynamicFlutterSurfaceView buildSurfaceView() {
        FlutterMain.ensureInitializationComplete(mContext.getApplicationContext(), null);
        DynamicFlutterSurfaceView dynamicFlutterView = new DynamicFlutterSurfaceView(mContext,
                mRoute, mParams);
        configView(dynamicFlutterView);
        return dynamicFlutterView;
    }


    private void configView(final IDynamicFlutterView dynamicFlutterView) {
        //set external dill path
        if (!TextUtils.isEmpty(mDynamicDillPath)) {
            try {
                Method method = c_2.class.
                        getMethod("a", String.class);
                method.invoke(dynamicFlutterView.getFlutterNativeView(), mDynamicDillPath);
            } catch (Throwable t) {
                // Any failure, such as the method not being found, is only printed and
                // configuration carries on.
                t.printStackTrace();
            }
        }

        if (mLifecycle != null) {
            // The observer keeps a reference to the view for as long as the lifecycle keeps the
            // observer registered.
            mLifecycle.addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                public void onCreate() {

                }

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public void onStart() {
                    dynamicFlutterView.onStart();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onResume() {
                    // ON_RESUME maps to onPostResume, which sends the resumed state to Flutter.
                    dynamicFlutterView.onPostResume();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                public void onPause() {
                    dynamicFlutterView.onPause();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                public void onStop() {
                    dynamicFlutterView.onStop();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    // Destroys the view only if setDestroyView(true) was called.
                    if (mIsDestroyView) {
                        dynamicFlutterView.destroy();
                    }
                }
            });
        }

        if (mIsRunImmediately) {
            // A null plugin callback is allowed; runApp then skips plugin registration.
            dynamicFlutterView.runApp(mPluginRegisterCallback);
        }

        if (mIsTransparentBeforeFirstFrame) {
            // Hidden until the route's first frame: the callback restores opacity 1 once the route
            // is pushed, or on the first frame if no route is set.
            dynamicFlutterView.setAlpha(0.0f);

            // show flutter view automatically when first frame
            dynamicFlutterView.addRouteFirstFrameCallback(new RouteFirstFrameCallback() {
                @Override
                public void onRouteFirstFrame() {
                    dynamicFlutterView.setAlpha(1.0f);
                }
            });

        }
    }
}
