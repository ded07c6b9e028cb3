/*
 * Shows one Flutter route on an engine obtained from FlutterEngineManager rather than one owned by
 * the activity. onCreate reads the route, params, dill path and view token from the intent before
 * the superclass asks provideFlutterEngine for an engine, then registers with RouteAppPlugin so
 * the route is pushed once its channel is ready. setContentView wraps the Flutter view in a
 * FrameLayout with a cover ImageView above it, which can hold a screenshot while the page is
 * paused. Each resume reattaches the activity and view to the engine and asks Flutter to show the
 * page. Pause detaches the view, and finishing or destruction pops the Flutter route once and
 * tells the engine manager the page is gone.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.SuperMethodUtil;
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.CoverCacheManager;
import com.bytedance.flutter.vessel.route.PageLifecycleManager;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.bytedance.flutter.vessel.utils.RouteUtils;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.h;
import io.flutter.embedding.android.i;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public abstract class DynamicFlutterActivity extends FlutterActivity
        implements RouteAppPlugin.IRouteCallback {
    /**
     * Set in provideFlutterEngine, which the superclass calls during super.onCreate; every later
     * use assumes that has already happened.
     */
    private io.flutter.embedding.engine.a_2 mFlutterEngine;

    protected String mRoute;

    protected Object mParams;

    protected String mDynamicDillPath;

    protected PluginRegistry mPluginRegistry;

    /**
     * Together with the route name, it selects the engine and forms the screenshot cache token; it
     * falls back to defaultV2Activity when the intent has none.
     */
    protected String mViewToken;

    /**
     * Per-page name from RouteUtils, used to register the route callback, to pop the route, and in
     * monitoring events.
     */
    protected String mUniqueRouteName;

    private FrameLayout mRootView;
    private ImageView mCoverView;
    private FlutterView mFlutterView;

    /**
     * mIsRoutePushed limits navigateTo to one call even if both onCreate and onRouteChannelReady
     * try; mIsRoutePopped does the same for popFlutter across onPause and onDestroy.
     */
    private boolean mIsRoutePushed = false;
    private boolean mIsRoutePopped = false;

    private PageLifecycleManager mPageLifecycleManager;

    /**
     * Registered on the Flutter view in onCreate and removed in onDestroy; it reports this page's
     * first displayed frame.
     */
    protected io.flutter.embedding.engine.renderer.FlutterUiDisplayListener mFirstFrameListener = new io.flutter.embedding.engine.renderer.FlutterUiDisplayListener() {
        @Override
        public void onFlutterUiDisplayed() {
            VesselMonitor.getInstance().sendPageFpEvent(mUniqueRouteName);
        }

        @Override
        public void onFlutterUiNoLongerDisplayed() {
        }
    };

    /**
     * The engine is shared and outlives this activity; onDestroy only tells FlutterEngineManager
     * that the page is gone.
     */
    @Override
    public boolean shouldDestroyEngineWithHost() {
        return false;
    }

    /**
     * Activity attachment is instead done by hand in attachActivity, both in onCreate and on every
     * resume.
     */
    @Override
    public boolean shouldAttachEngineToActivity() {
        return false;
    }

    public String getUniquePageName() {
        return mUniqueRouteName;
    }

    @Nullable
    @Override
    public i provideSplashScreen() {
        // A plain white drawable, stretched to fill, with a zero crossfade duration.
        return new DrawableSplashScreen(new ColorDrawable(Color.WHITE),
                ImageView.ScaleType.FIT_XY, 0);
    }

    @Nullable
    @Override
    public io.flutter.embedding.engine.a_2 provideFlutterEngine(
            @NonNull Context context) {
        // The engine is fetched by view token and route name, and plugin registration is handed to
        // the subclass's onRegisterPlugins through the callback.
        mFlutterEngine = FlutterEngineManager.getInstance().obtainFlutterEngine(
                context,
                mViewToken,
                mUniqueRouteName,
                mDynamicDillPath,
                new PluginRegisterCallback() {
                    @Override
                    public void onPluginRegister(PluginRegistry registry) {
                        onRegisterPlugins(registry);
                    }
                });
        return mFlutterEngine;
    }

    protected final FrameLayout getRootView() {
        return mRootView;
    }

    protected final ImageView getCoverView() {
        return mCoverView;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate, because that call reaches provideFlutterEngine, which
        // reads the view token, route name and dill path set here.
        extractParamsFromIntent();
        VesselMonitor.getInstance().notifyOnPageCreated(mUniqueRouteName);

        super.onCreate(savedInstanceState);

        // If the registry or the route plugin is missing, nothing registers for the ready callback
        // and the route is never pushed.
        mPluginRegistry = FlutterEngineManager.getInstance()
                .getPluginRegistryOfEngine(getFlutterEngine());
        if (mPluginRegistry != null) {
            RouteAppPlugin routeAppPlugin =
                    RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
            if (routeAppPlugin != null) {
                routeAppPlugin.registerRouteCallback(mUniqueRouteName, this);
                // If the channel is not ready yet, onRouteChannelReady performs the push later
                // through the callback registered just above.
                if (routeAppPlugin.isRouteChannelReady()) {
                    tryNavigateToRoute();
                }
            }
        }

        attachActivity();
        mFlutterEngine.getActivityControlSurface().b(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        mPageLifecycleManager = new PageLifecycleManager(mUniqueRouteName,
                mPluginRegistry);

        AppLifecycleManager.addAppLifecycleListener(this, mPluginRegistry);

        // mFlutterView was found by setContentView during super.onCreate; if it was null, that
        // call has already started finishing the activity.
        if (mFlutterView != null) {
            mFlutterView.addOnFirstFrameRenderedListener(mFirstFrameListener);
        }
    }

    @Override
    public void setContentView(View view) {
        // The cover is added after the content, so when visible it draws over the Flutter view; it
        // starts out GONE.
        mCoverView = new ImageView(this);
        mRootView = new FrameLayout(this);
        mRootView.addView(view);
        mRootView.addView(mCoverView);
        mCoverView.setVisibility(View.GONE);
        super.setContentView(mRootView);

        // Without a FlutterView somewhere in the given tree the page cannot work, so the activity
        // finishes.
        mFlutterView = findFlutterView(view);
        if (mFlutterView == null) {
            finish();
        }
    }

    private void attachActivity() {
        TrickLifecyclePlugin.tryAttachActivity(
                mFlutterEngine.getActivityControlSurface(),
                this,
                getLifecycle());
    }

    /**
     * Subclasses return true to freeze the last frame over the page while it is paused.
     */
    protected boolean showScreenShotWhenPaused() {
        return false;
    }

    /**
     * Skipped while finishing and when the view has no engine attached. The bitmap stays in the
     * cover and in the cache under getCacheToken until a true route result or onDestroy removes
     * it.
     */
    private void showScreenShot() {
        if (isFinishing()) {
            return;
        }
        io.flutter.embedding.engine.a_2 engine = mFlutterView.getAttachedFlutterEngine();
        if (engine == null) {
            return;
        }

        Bitmap bitmap = engine.getRenderer().getBitmap();
        mCoverView.setImageBitmap(bitmap);
        mCoverView.setVisibility(View.VISIBLE);

        CoverCacheManager.instance(this).saveToCache(getCacheToken(), mCoverView, bitmap);
    }

    private String getCacheToken() {
        // Example: token defaultV2Activity and route name /home/detail join to
        // defaultV2Activity/home/detail, which becomes defaultV2Activity_home_detail.
        return (mViewToken + mUniqueRouteName).replaceAll("/", "_");
    }

    private void hideScreenShot() {
        mCoverView.setVisibility(View.GONE);
        mCoverView.setImageBitmap(null);

        CoverCacheManager.instance(this).removeCache(getCacheToken());
    }

    /**
     * Depth-first search in child order: the first FlutterView met is returned, or null when there
     * is none.
     */
    private FlutterView findFlutterView(View view) {
        if (view instanceof FlutterView) {
            return (FlutterView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i += 1) {
                FlutterView result = findFlutterView(parent.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private void extractParamsFromIntent() {
        mViewToken = getIntent().getStringExtra("viewToken");
        // A missing or empty token falls back to one shared default value.
        if (TextUtils.isEmpty(mViewToken)) {
            mViewToken = "defaultV2Activity";
        }

        mRoute = getIntent().getStringExtra("route");
        mDynamicDillPath = getIntent().getStringExtra("package_dill_path");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read as a plain extra, so params may be of any type the intent carried, or null.
            mParams = extras.get("params");
        }

        mUniqueRouteName = RouteUtils.getUniqueRouteName(mRoute, this);
    }

    private void tryNavigateToRoute() {
        // Without a route there is nothing to push, and after one push later calls do nothing.
        if (TextUtils.isEmpty(mRoute) || mIsRoutePushed) {
            return;
        }

        RouteAppPlugin routeAppPlugin =
                RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (routeAppPlugin != null && routeAppPlugin.isRouteChannelReady()) {
            routeAppPlugin.navigateTo(
                    mRoute,
                    mUniqueRouteName,
                    mParams,
                    new RouterResult());
            // Set only after navigateTo is issued, so a call made while the channel was not ready
            // leaves a later call free to push.
            mIsRoutePushed = true;
        }
    }

    /**
     * Called on each resume to bring this page's route forward; its RouterResult hides the
     * screenshot on a true reply and otherwise finishes the activity.
     */
    private void showPage() {
        if (TextUtils.isEmpty(mRoute) || TextUtils.isEmpty(mUniqueRouteName)) {
            return;
        }

        RouteAppPlugin routeAppPlugin =
                RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
        if (routeAppPlugin != null && routeAppPlugin.isRouteChannelReady()) {
            routeAppPlugin.showPage(mUniqueRouteName, new RouterResult());
        }
    }

    private void tryPopFlutterRoute() {
        if (TextUtils.isEmpty(mRoute)) {
            return;
        }

        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        boolean isValidDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && isDestroyed();
        // Example: onPause while finishing pops the route and sets the flag, so the onDestroy call
        // that follows does nothing; an ordinary pause without finishing pops nothing.
        if (!mIsRoutePopped && (isFinishing() || isValidDestroyed)
                && !TextUtils.isEmpty(mUniqueRouteName)) {
            RouteAppPlugin routeAppPlugin =
                    RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
            if (routeAppPlugin != null) {
                routeAppPlugin.popFlutter(mUniqueRouteName);
            }
            // Set even when the plugin is missing, so no later retry happens.
            mIsRoutePopped = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFlutterEngine.getActivityControlSurface().a(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is shown and its appearance reported before the activity and then the view are
        // reattached, since onPause detached the view from the engine.
        showPage();
        mPageLifecycleManager.onAppear();
        attachActivity();

        mFlutterView.attachToFlutterEngine(mFlutterEngine);

        // The bridge is pointed at this activity and view on every resume, so bridge calls go to
        // whichever page resumed last.
        if (mPluginRegistry != null) {
            FlutterBridgeImpl impl = VesselBridgeManager.getVesselPluginHolder(mPluginRegistry)
                    .getFlutterBridge();
            if (impl != null) {
                impl.delegate(this, mFlutterView);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The disappear notice goes out before the screenshot is taken and the route is popped.
        mPageLifecycleManager.onDisappear();

        if (showScreenShotWhenPaused()) {
            showScreenShot();
        }

        tryPopFlutterRoute();

        // When finishing, the page lifecycle teardown happens here rather than waiting for
        // onDestroy.
        if (isFinishing()) {
            mPageLifecycleManager.onDestroy();
            mFlutterEngine.getActivityControlSurface().d();
        }

        // Detached on every pause, matching the attach in onResume.
        mFlutterView.detachFromFlutterEngine();
        View renderView = mFlutterView.getChildAt(0);
        if (renderView instanceof h) {
            renderView.setAlpha(1.0f);
        }

        mFlutterEngine.getLifecycleChannel().c();
    }

    @Override
    protected void onStart() {
        // Instead of super.onStart(), Activity's declared onStart is looked up and passed with
        // this activity to SuperMethodUtil.invoke; any failure is only printed, and the ON_START
        // event is then sent to the registry by hand.
        try {
            SuperMethodUtil.invoke(Activity.class.getDeclaredMethod("onStart"), this);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (getLifecycle() instanceof LifecycleRegistry) {
            ((LifecycleRegistry) getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @Override
    protected void onStop() {
        // Same pattern as onStart, ending with the ON_STOP event.
        try {
            SuperMethodUtil.invoke(Activity.class.getDeclaredMethod("onStop"), this);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (getLifecycle() instanceof LifecycleRegistry) {
            ((LifecycleRegistry) getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    @Override
    protected void onDestroy() {
        // Same pattern, ending with ON_DESTROY; after it the cached screenshot is dropped and the
        // route pop is tried again in case onPause did not perform it.
        try {
            SuperMethodUtil.invoke(Activity.class.getDeclaredMethod("onDestroy"), this);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (getLifecycle() instanceof LifecycleRegistry) {
            ((LifecycleRegistry) getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }

        CoverCacheManager.instance(this).removeCache(getCacheToken());

        tryPopFlutterRoute();

        // The engine itself is not destroyed here, because shouldDestroyEngineWithHost returns
        // false.
        FlutterEngineManager.getInstance().onPageDestroyed(mViewToken, mUniqueRouteName);

        if (mFlutterView != null) {
            mFlutterView.removeOnFirstFrameRenderedListener(mFirstFrameListener);
        }
    }

    @Override
    public void onRouteChannelReady() {
        tryNavigateToRoute();
    }

    @Override
    public void finishPage(Map<String, Object> params) {
        finish();
    }

    protected abstract void onRegisterPlugins(PluginRegistry registry);

    /**
     * Handles replies to both navigateTo and showPage: a true result hides the paused screenshot,
     * while false, an error or a missing handler finishes the activity.
     */
    class RouterResult implements MethodChannel.Result {
        @Override
        public void success(@Nullable Object result) {
            // The Flutter side is expected to reply with a boolean.
            boolean isValid = (boolean) result;
            if (isValid) {
                hideScreenShot();
            } else {
                finish();
            }
        }

        @Override
        public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            finish();
        }

        @Override
        public void notImplemented() {
            finish();
        }
    }
}
