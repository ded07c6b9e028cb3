/*
 * Process-wide singleton that keeps one Flutter view, surface or texture, per token and shares it
 * between all pages using that token. obtainFlutterView creates the view on first request, records
 * the page in the token's page set and cancels any pending destruction for that token.
 * onPageDestroyed removes the page, and once the set is empty it destroys the view at once, after
 * a configured delay, or never, according to the RouteDestroyConfig retain time. Delayed
 * destruction is posted on a main-looper handler tagged with a per-token object so a later obtain
 * can cancel it. preCreateFlutterView warms up a view after Flutter initialization and attaches it
 * to a window through a 1x1 Toast; listeners hear of every creation and destruction.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.flutter.app.c_2;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterTextureView;
import io.flutter.view.FlutterView;
import io.flutter.view.d_2;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 创建预加载的FlutterView
 * FlutterView必须作为Android的View，添加到视图树中，否者将不会响应Android View的生命周期
 */
class FlutterViewManager {

    /**
     * Token to view; a token has at most one view at a time.
     */
    private final Map<String, View> mFlutterViews = new HashMap<>();
    private final List<RouteAppPlugin.IFlutterViewListener> mFlutterViewListeners = new LinkedList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Token to marker object used as Message.obj, so all pending delayed destroys for one token
     * can be removed together.
     */
    private final Map<String, Object> mTokens = new HashMap<>();
    /**
     * Token to the page names currently using its view; an empty set means no page holds it.
     */
    private final Map<String, Set<String>> mTokenToPageMap = new HashMap<>();

    /**
     * Holder idiom: the instance is created when instance() first touches this class, and the JVM
     * makes that initialization thread-safe.
     */
    static class SingletonHolder {
        static FlutterViewManager sFlutterViewManager = new FlutterViewManager();
    }

    static FlutterViewManager instance() {
        return SingletonHolder.sFlutterViewManager;
    }

    private FlutterViewManager() {
    }

    /**
     * 清除FlutterView
     */
    private void destroyFlutterView(String token) {
        // Does nothing for a token with no view, so repeated calls are harmless.
        View view = mFlutterViews.get(token);
        if (view != null) {
            //PluginRegistry可以理解为一种容器，用于接收通过MethodChannel注册的消息
            c_2 registry = FlutterViewTransHelper.getPluginRegistry(view);
            // The plugin and lifecycle listener are removed and the registry is told about the
            // native view before the view itself is destroyed, while that native view still
            // exists.
            if (registry != null) {
                //清除RouteAppPlugin
                RouteAppPlugin routeAppPlugin = RouteAppPlugin.getRouteAppPluginFromRegistry(registry);
                if (routeAppPlugin != null) {
                    routeAppPlugin.destroy();
                }
                //清除app 的 Lifecycle监听
                AppLifecycleManager.removeAppLifecycleListener(registry);
                //清除Flutter View
                registry.onViewDestroy(FlutterViewTransHelper.getFlutterNativeView(view));
            }
            //销毁FlutterView
            FlutterViewTransHelper.destroy(view);

            // The view leaves the map only after being destroyed, so listeners receive an already
            // destroyed view.
            mFlutterViews.remove(token);

            for (RouteAppPlugin.IFlutterViewListener listener : mFlutterViewListeners) {
                listener.onFlutterViewDestroyed(token, view);
            }
        }
    }

    @Nullable
    View getFlutterView(String token) {
        return mFlutterViews.get(token);
    }


    /**
     * Ignored for unknown tokens; obtainFlutterView always creates a page set, so views made there
     * always have one.
     */
    void onPageDestroyed(String token, String page) {
        if (mFlutterViews.containsKey(token)) {
            Set<String> pageSet = mTokenToPageMap.get(token);
            if (pageSet != null) {
                pageSet.remove(page);
            }
            // Destruction is considered only when the last page using the token has left.
            if (pageSet != null && pageSet.isEmpty()) {
                RouteDestroyConfig config = null;
                RouteAppPlugin.IDestroyConfigProvider destroyConfigProvider = RouteAppPlugin.getDestroyConfigProvider();
                //通过DestroyConfigProvider获取对应Token的DestroyConfig
                if (destroyConfigProvider != null) {
                    config = destroyConfigProvider.getDestroyConfig(token);
                }
                //没有提供就自行设定config
                if (config == null) {
                    config = RouteDestroyConfig.DEFAULT_CONFIG;
                }
                // Negative keeps the view, zero destroys now, positive delays; for 3000 the
                // destroy runs 3 s later unless obtainFlutterView for this token cancels it first.
                long delayRetainTimeMillis = config.getRetainTimeMillis();

                Runnable destroyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked when it runs because a page may have joined during the delay.
                        Set<String> pageSet = mTokenToPageMap.get(token);
                        if (pageSet != null && pageSet.isEmpty()) {
                            destroyFlutterView(token);
                        }
                    }
                };
                //负数表示不销毁，0表示立即清除
                if (delayRetainTimeMillis >= 0) {
                    if (delayRetainTimeMillis == 0) {
                        destroyRunnable.run();
                    }
                    //延迟销毁
                    else {
                        // Message.obtain with a Runnable sets it as the callback, so the handler
                        // runs it directly.
                        Message msg = Message.obtain(mHandler, destroyRunnable);
                        // Tagging with the token's marker is what lets removeCallbacksAndMessages
                        // cancel exactly this token's pending destroys.
                        msg.obj = obtainToken(token);
                        //延迟执行Runnable 清除对应Token的FlutterView
                        mHandler.sendMessageDelayed(msg, delayRetainTimeMillis);
                    }
                }
            }
        }
    }

    /**
     * Returns the existing view for the token or creates one; a null or empty page creates or
     * fetches the view without registering a page.
     */
    View obtainFlutterView(Activity context, String token, String page, String dynamicDillPath, FlutterViewTransHelper.ViewType viewType) {
        View view = mFlutterViews.get(token);
        //创建新的FlutterView
        if (view == null) {
            // Any viewType other than Surface, null included, gives a texture view.
            if (viewType == FlutterViewTransHelper.ViewType.Surface) {
                view = new FlutterView(context, null);
            } else {
                view = new FlutterTextureView(context, null);
            }

            if (!TextUtils.isEmpty(dynamicDillPath)) {
                try {
                    // Calls the native view's method "a" with the dill path by reflection; any
                    // failure is printed and ignored, so the view is still created and stored.
                    Method method = io.flutter.view.c_2.class.getMethod("a", String.class);
                    method.invoke(FlutterViewTransHelper.getFlutterNativeView(view), dynamicDillPath);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            mFlutterViews.put(token, view);
            //通知FlutterView创建的监听
            for (RouteAppPlugin.IFlutterViewListener listener : mFlutterViewListeners) {
                listener.onFlutterViewCreated(token, view);
            }
        }

        // The page set exists even when no page is added, so onPageDestroyed can later find it.
        Set<String> pages = mTokenToPageMap.get(token);
        if (pages == null) {
            pages = new HashSet<>();
            mTokenToPageMap.put(token, pages);
        }
        if (!TextUtils.isEmpty(page)) {
            pages.add(page);
        }

        //取消该Token尚未执行的延迟销毁
        mHandler.removeCallbacksAndMessages(obtainToken(token));
        return view;
    }
    /**
     * 预先创建
     */
    void preCreateFlutterView(final Activity activity, @NonNull RouteAppPlugin.IPluginRegistrantCallback pluginRegistrantCallback, final FlutterViewTransHelper.ViewType viewType, final String token, final String dynamicDillPath) {
        // Checked again inside the callback because initialization is asynchronous and another
        // caller may create the view first.
        if (mFlutterViews.containsKey(token)) {
            return;
        }
        Intent intent = activity.getIntent();
        // Shell arguments come from the intent of the activity used for warm-up.
        final String[] flutterShellArgs = FlutterRouteActivityDelegate.getArgsFromIntent(intent);
        final Handler handler = new Handler(Looper.getMainLooper());
        FlutterMain.ensureInitializationCompleteAsync(
                activity.getApplicationContext(),
                flutterShellArgs,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        if (mFlutterViews.containsKey(token)) {
                            return;
                        }

                        // No page is registered, so this view stays until some page joins and then
                        // leaves.
                        final View flutterView = obtainFlutterView(activity, token, null, dynamicDillPath, viewType);

                        // The bundle runs only when its path is found, but plugins are registered
                        // either way.
                        String appBundlePath = FlutterMain.findAppBundlePath(activity.getApplicationContext());
                        if (appBundlePath != null) {
                            d_2 options = new d_2();
                            options.a = appBundlePath;
                            options.b = "main";
                            FlutterViewTransHelper.runFromBundle(flutterView, options);
                        }
                        pluginRegistrantCallback.onRegisterPlugins(flutterView);
                        // Detached from the creating activity before being hosted in a window tied
                        // to the application.
                        FlutterViewTransHelper.detachActivity(flutterView);
                        //借助Toast把FlutterView挂到窗口上
                        Toast t = new Toast(activity.getApplication());
                        LinearLayout layout = new LinearLayout(activity.getApplication());
                        // 1x1 pixels keeps the hosted view almost invisible while it is attached
                        // to a window.
                        layout.addView(flutterView, 1, 1);
                        t.setView(layout);
                        t.show();
                    }
                }
        );

    }

    /**
     * Creates a marker on first use and returns the same object for that token from then on, which
     * is what makes cancellation by token work.
     */
    private Object obtainToken(String token) {
        Object obj;
        if (mTokens.containsKey(token)) {
            obj = mTokens.get(token);
        } else {
            obj = new Object();
            mTokens.put(token, obj);
        }
        return obj;
    }

    void addFlutterViewListener(RouteAppPlugin.IFlutterViewListener listener) {
        // No duplicate check, so a listener added twice is notified twice.
        mFlutterViewListeners.add(listener);
    }

    void removeFlutterViewListener(RouteAppPlugin.IFlutterViewListener listener) {
        mFlutterViewListeners.remove(listener);
    }


}
