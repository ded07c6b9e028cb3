/*
 * The activity forwards its callbacks here, and onCreate must run first: it fills mFlutterView,
 * mRootView, mCoverView and mPageLifecycleManager, which later callbacks use without null checks.
 * Navigation to the route happens at most once, from onCreate if the route channel is already
 * ready or later from onRouteChannelReady. mIsRoutePushed and mIsRoutePopped let the route be
 * popped only after a push, and only once, whether from onPause or onDestroy. The cover screenshot
 * is shown, cached and removed in step with the view moving between pages, and plugin-facing calls
 * such as activity results, permissions and new intents are passed to the view's registry.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.bridge.VesselPluginHolder;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.utils.RouteUtils;
import com.bytedance.flutter.vessel.utils.log.VesselLog;


import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;
import io.flutter.view.d_2;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The work of a route page (FlutterRouteActivity / FlutterRouteTextureActivity). The page reads
 * its route, params, view token and dill path from the intent, takes the Flutter view of its token
 * from FlutterViewManager (a new view runs the bundle and gets the app's plugins), asks Dart to
 * navigate to the route once tt_route_app is ready, and sends page lifecycle events. Pages of one
 * token share one view: a paused page keeps a screenshot of it as its cover while another page
 * shows it, and takes it back when resumed. Finishing pops the route.
 */
abstract class RouteActivityDelegate implements io.flutter.app.b_2, PluginRegistry, RouteAppPlugin.IRouteCallback {

    private static final String TAG = "Route";
    /** Token of pages started without one: they share one view. */
    static final String DEFAULT_VIEW_TOKEN = "vessel_default_view";
    /**
     * Bundle key under which onSaveInstanceState stores the unique route name.
     */
    static final String KEY_UNIQUE_ROUTE = "vessel_unique_route_name";

    /** Registers the app's plugins on a new view; by default io.flutter.plugins.GeneratedPluginRegistrant. */
    private static RouteAppPlugin.IPluginRegistrantCallback sPluginRegistrant;

    protected final Activity mActivity;
    /**
     * Shared with the other pages of mViewToken; its parent moves between their root views, so
     * which page holds it is checked through getParent.
     */
    protected FlutterView mFlutterView;
    private FrameLayout mRootView;
    /**
     * Added after the Flutter view, which is always inserted at index 0, so the cover stays on top
     * and hides the view while it shows a screenshot.
     */
    private ImageView mCoverView;
    private String mRoute;
    private Object mParams;
    private String mViewToken;
    private String mDynamicDillPath;
    /**
     * Keys this page everywhere: first-frame timing, route callbacks, page lifecycle, Dart
     * navigation and the cover cache name.
     */
    private String mUniqueRouteName;
    private PageLifecycleManager mPageLifecycleManager;
    /**
     * Set once navigateTo is sent; it gates showPage in onResume and popRoute.
     */
    private boolean mIsRoutePushed;
    /**
     * Makes popRoute run once, though both onPause (when finishing) and onDestroy call it.
     */
    private boolean mIsRoutePopped;

    RouteActivityDelegate(Activity activity) {
        mActivity = activity;
    }

    abstract FlutterViewTransHelper.ViewType viewType();

    /**
     * Static, so it applies to every view created after the call, across all pages;
     * registerPlugins uses it only for a token's first page.
     */
    public static void setPluginRegistrant(RouteAppPlugin.IPluginRegistrantCallback registrant) {
        sPluginRegistrant = registrant;
    }

    /** Engine switches from the intent's boolean extras ("trace-startup" gives "--trace-startup"). */
    public static String[] getArgsFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // The output keeps this array's order, not the intent's: trace-skia and verbose-logging
        // set give {"--trace-skia", "--verbose-logging"}. With no switch set, the method returns
        // null, not an empty array.
        String[] switches = {"trace-startup", "start-paused", "enable-dart-profiling", "enable-software-rendering",
                "skia-deterministic-rendering", "trace-skia", "verbose-logging"};
        List<String> args = new ArrayList<>();
        for (String name : switches) {
            if (intent.getBooleanExtra(name, false)) {
                args.add("--" + name);
            }
        }
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    // ---- what the activity asks ----

    public String getUniqueRouteName() {
        return mUniqueRouteName;
    }

    public View getCoverView() {
        return mCoverView;
    }

    /** True while this page shows the shared Flutter view itself (not its cover). */
    public boolean isViewActive() {
        return mFlutterView != null && mFlutterView.getParent() == mRootView;
    }

    /** The theme's window background, shown while the page comes up; null when it has none. */
    public Drawable getLaunchScreenDrawableFromActivityTheme() {
        TypedArray array = mActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        try {
            return array.getDrawable(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Recycled in finally, so the TypedArray is returned on every path, including the null
            // ones.
            array.recycle();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_UNIQUE_ROUTE, mUniqueRouteName);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    private io.flutter.app.c_2 registry() {
        return mFlutterView == null ? null : mFlutterView.getPluginRegistry();
    }

    private RouteAppPlugin routeAppPlugin() {
        io.flutter.app.c_2 registry = registry();
        return registry == null ? null : RouteAppPlugin.getRouteAppPluginFromRegistry(registry);
    }

    // ---- lifecycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = mActivity.getIntent();
        mRoute = intent.getStringExtra("route");
        mViewToken = intent.getStringExtra("viewToken");
        if (TextUtils.isEmpty(mViewToken)) {
            mViewToken = DEFAULT_VIEW_TOKEN;
        }
        mDynamicDillPath = intent.getStringExtra("package_dill_path");
        Bundle extras = intent.getExtras();
        mParams = extras == null ? null : extras.get("params");
        mUniqueRouteName = RouteUtils.getUniqueRouteName(mRoute, mActivity);
        // Starts the first-frame timer: VesselMonitor reports the time since this mark when
        // sendPageFpEvent is later called with this name.
        VesselMonitor.getInstance().notifyOnPageCreated(mUniqueRouteName);

        // The engine must be initialized before a view is obtained or the bundle path is looked up
        // below.
        FlutterMain.ensureInitializationComplete(mActivity.getApplicationContext(), getArgsFromIntent(intent));
        // Checked before obtaining, so only the page that finds no view for its token runs the
        // bundle and registers plugins; later pages of that token reuse what the first one set up.
        boolean isNew = FlutterViewManager.instance().getFlutterView(mViewToken) == null;
        mFlutterView = (FlutterView) FlutterViewManager.instance().obtainFlutterView(
                mActivity, mViewToken, mUniqueRouteName, mDynamicDillPath, viewType());

        mRootView = new FrameLayout(mActivity);
        mCoverView = new ImageView(mActivity);
        mCoverView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCoverView.setVisibility(View.GONE);
        // The Flutter view goes in first, at index 0, and the cover is added after it so the cover
        // ends up on top.
        attachFlutterView();
        mRootView.addView(mCoverView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActivity.setContentView(mRootView);

        if (isNew) {
            String bundlePath = FlutterMain.findAppBundlePath(mActivity.getApplicationContext());
            if (bundlePath != null) {
                d_2 args = new d_2();
                args.a = bundlePath;
                args.b = "main";
                FlutterViewTransHelper.runFromBundle(mFlutterView, args);
            }
            // With no bundle path the view is not run, but plugins are still registered on it.
            registerPlugins(mFlutterView);
        }

        // Built after plugin registration, so the registry it gets already holds the view's
        // plugins.
        mPageLifecycleManager = new PageLifecycleManager(mUniqueRouteName, registry());
        AppLifecycleManager.addAppLifecycleListener(mActivity, registry());
        RouteAppPlugin plugin = routeAppPlugin();
        if (plugin != null) {
            // Registering the callback lets onRouteChannelReady retry navigation when the channel
            // is not ready yet. Without a RouteAppPlugin, the route is never pushed, so popRoute
            // does nothing either.
            plugin.registerRouteCallback(mUniqueRouteName, this);
            tryNavigateToRoute();
        }
    }

    /**
     * A registrant set through setPluginRegistrant replaces the generated one. The generated class
     * is found by reflection, and any failure, such as a missing class or an error inside
     * registerWith, is only logged.
     */
    private static void registerPlugins(View flutterView) {
        if (sPluginRegistrant != null) {
            sPluginRegistrant.onRegisterPlugins(flutterView);
            return;
        }
        io.flutter.app.c_2 registry = FlutterViewTransHelper.getPluginRegistry(flutterView);
        try {
            Class<?> registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
            Method registerWith = registrant.getMethod("registerWith", PluginRegistry.class);
            registerWith.invoke(null, registry);
        } catch (Throwable t) {
            VesselLog.e(TAG, "plugins not registered", t);
        }
    }

    /** Puts the shared view into this page, taking it from the page that showed it before. */
    private void attachFlutterView() {
        if (mFlutterView.getParent() == mRootView) {
            return;
        }
        // A view can have only one parent, so the page that held it before must let it go before
        // addView.
        if (mFlutterView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mFlutterView.getParent()).removeView(mFlutterView);
        }
        mRootView.addView(mFlutterView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void tryNavigateToRoute() {
        final RouteAppPlugin plugin = routeAppPlugin();
        // Each condition is checked again on every call, so onRouteChannelReady can complete a
        // push that onCreate had to skip.
        if (mIsRoutePushed || TextUtils.isEmpty(mRoute) || plugin == null || !plugin.isRouteChannelReady()) {
            return;
        }
        // Set before the call, so a repeated onRouteChannelReady cannot push twice; an error from
        // Dart is only logged and not retried.
        mIsRoutePushed = true;
        plugin.navigateTo(mRoute, mUniqueRouteName, mParams, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // The cover stays up until Dart has navigated, so a page resumed early does not
                // flash the previous route.
                hideCover();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                VesselLog.e(TAG, "navigateTo " + mRoute + " failed: " + errorMessage);
            }

            @Override
            public void notImplemented() {
                VesselLog.e(TAG, "navigateTo " + mRoute + " not handled by Dart");
            }
        });
    }

    @Override
    public void onRouteChannelReady() {
        tryNavigateToRoute();
    }

    @Override
    public void onStart() {
        mFlutterView.onStart();
    }

    @Override
    public void onResume() {
        // This page takes the view back from whichever page last held it before hiding its cover
        // and telling Dart which route to show.
        attachFlutterView();
        hideCover();
        RouteAppPlugin plugin = routeAppPlugin();
        // showPage is sent only after navigateTo, since before that Dart has no page under this
        // name.
        if (plugin != null && mIsRoutePushed && plugin.isRouteChannelReady()) {
            plugin.showPage(mUniqueRouteName, null);
        }
        io.flutter.app.c_2 registry = registry();
        VesselPluginHolder holder = registry == null ? null : VesselBridgeManager.getVesselPluginHolder(registry);
        if (holder != null && holder.getFlutterBridge() != null) {
            // The bridge answers for the page now showing the view.
            holder.getFlutterBridge().delegate(mActivity, mFlutterView);
        }
        mPageLifecycleManager.onAppear();
    }

    @Override
    public void onPostResume() {
        mFlutterView.onPostResume();
    }

    @Override
    public void onPause() {
        mPageLifecycleManager.onDisappear();
        mFlutterView.onPause();
        // A finishing page pops its route now and takes no screenshot; a page that stays keeps a
        // cover, since another page may take the view while it is paused.
        if (!mActivity.isFinishing()) {
            showCover();
        } else {
            popRoute();
        }
    }

    @Override
    public void onStop() {
        mFlutterView.onStop();
    }

    @Override
    public void onDestroy() {
        popRoute();
        mPageLifecycleManager.onDestroy();
        // Drops this page's cover bitmap from the shared cache, which hideCover would only do for
        // a visible cover.
        CoverCacheManager.instance(mActivity).removeCache(cacheToken());
        // The view is detached only if this page still holds it; if another page has it, it stays
        // there.
        if (mFlutterView.getParent() == mRootView) {
            mRootView.removeView(mFlutterView);
        }
        FlutterViewManager.instance().onPageDestroyed(mViewToken, mUniqueRouteName);
    }

    private void popRoute() {
        if (mIsRoutePopped || !mIsRoutePushed) {
            return;
        }
        mIsRoutePopped = true;
        RouteAppPlugin plugin = routeAppPlugin();
        if (plugin != null) {
            plugin.popFlutter(mUniqueRouteName);
        }
    }

    private String cacheToken() {
        // Characters that DiskLruCache keys do not accept become '_': token "main" with name
        // "detail/1" gives "main_detail_1".
        return (mViewToken + "_" + mUniqueRouteName).replaceAll("[^a-zA-Z0-9_.\\-]", "_");
    }

    /** A picture of the shared view covers this page while another page may take the view. */
    private void showCover() {
        int width = mFlutterView.getWidth();
        int height = mFlutterView.getHeight();
        // A view not laid out yet (0 width or height) gets no cover.
        if (width <= 0 || height <= 0) {
            return;
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1920 view takes 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mFlutterView.draw(new Canvas(bitmap));
        mCoverView.setImageBitmap(bitmap);
        mCoverView.setVisibility(View.VISIBLE);
        CoverCacheManager.instance(mActivity).saveToCache(cacheToken(), mCoverView, bitmap);
    }

    private void hideCover() {
        // Acting only on a visible cover ties each cache removal to a cover that showCover put up.
        if (mCoverView.getVisibility() == View.VISIBLE) {
            mCoverView.setVisibility(View.GONE);
            mCoverView.setImageBitmap(null);
            CoverCacheManager.instance(mActivity).removeCache(cacheToken());
        }
    }

    /** Dart closed the page: its params become the activity's result. */
    @Override
    public void finishPage(Map<String, Object> params) {
        if (params != null) {
            Intent data = new Intent();
            // Intent extras need a Serializable; any other map is copied into a HashMap, whose
            // values must themselves be serializable for the result to be delivered.
            data.putExtra("params", params instanceof Serializable ? (Serializable) params : new HashMap<>(params));
            mActivity.setResult(Activity.RESULT_OK, data);
        }
        // With null params no result is set, so the caller gets the activity's default result.
        mActivity.finish();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        io.flutter.app.c_2 registry = registry();
        if (registry != null) {
            registry.onNewIntent(intent);
        }
    }

    @Override
    public void onUserLeaveHint() {
        io.flutter.app.c_2 registry = registry();
        if (registry != null) {
            registry.onUserLeaveHint();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        io.flutter.app.c_2 registry = registry();
        return registry != null && registry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        io.flutter.app.c_2 registry = registry();
        return registry != null && registry.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_RUNNING_LOW is passed on; every other level is ignored.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            mFlutterView.onMemoryPressure();
        }
    }

    @Override
    public void onLowMemory() {
        mFlutterView.onMemoryPressure();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    // ---- PluginRegistry of the page's view ----

    @Override
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        // Needs the view set by onCreate, since registry() is used here without a null check.
        return registry().registrarFor(pluginKey);
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        io.flutter.app.c_2 registry = registry();
        // Before onCreate, or without a view, this reports no plugin rather than failing.
        return registry != null && registry.hasPlugin(pluginKey);
    }

    @Override
    public <T> T valuePublishedByPlugin(String pluginKey) {
        io.flutter.app.c_2 registry = registry();
        return registry == null ? null : registry.<T>valuePublishedByPlugin(pluginKey);
    }
}
