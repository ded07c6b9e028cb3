/*
 * Hosts a Flutter page in a support Fragment. onCreate reads the arguments that applyArguments
 * stored, gets an engine (shared per view token, or standalone), looks up the engine's plugin
 * registry and registers this fragment for route callbacks. onCreateView builds one
 * DynamicFlutterView and returns the same view each time the fragment's view is recreated. On
 * resume, when the subclass reports isShowing, onShow attaches the view to the engine, binds the
 * bridge to the activity, pushes the route once and shows the page; onPause detaches the view.
 * onDestroy pops the route and then either destroys a standalone engine or tells the manager that
 * this page is gone.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.PageLifecycleManager;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.bytedance.flutter.vessel.utils.RouteUtils;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;

import io.flutter.embedding.engine.a_2;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.Serializable;
import java.util.Map;

public abstract class DynamicFlutterFragment extends Fragment implements
    RouteAppPlugin.IRouteCallback {

  /**
   * Route name sent to Dart; when it is empty, no navigation and no pop happens.
   */
  protected String mRoute;
  protected Object mParams;
  protected String mDynamicDillPath;
  protected String mViewToken;
  /**
   * Key built by RouteUtils from the route and this fragment; it is the page id for route
   * callbacks, monitoring and the engine manager's page tracking.
   */
  protected String mUniqueRouteName;
  protected PluginRegistry mPluginRegistry;
  protected a_2 mFlutterEngine;
  protected DynamicFlutterView mDynamicFlutterView;
  protected PageLifecycleManager mPageLifecycleManager;
  /**
   * Becomes true only when a navigateTo or showPage reply succeeds, and is reset in
   * popCurrentRoute; it stops tryNavigateToRoute from pushing the route again.
   */
  protected boolean mIsRoutePushed = false;

  /**
   * Reports the first displayed Flutter frame of this page to VesselMonitor; onCreateView removes
   * and re-adds it so a reused view holds it once.
   */
  protected FlutterUiDisplayListener mFirstFrameListener = new FlutterUiDisplayListener() {
    @Override
    public void onFlutterUiDisplayed() {
      VesselMonitor.getInstance().sendPageFpEvent(mUniqueRouteName);
    }

    @Override
    public void onFlutterUiNoLongerDisplayed() {

    }
  };

  /**
   * Must run before onCreate, which reads these same four keys back from the Bundle.
   */
  public static void applyArguments(DynamicFlutterFragment instance, String route,
      Serializable params, String dynamicDillPath, String viewToken) {
    Bundle args = new Bundle();
    args.putString("route", route);
    args.putSerializable("params", params);
    args.putString("package_dill_path", dynamicDillPath);
    args.putString("viewToken", viewToken);
    instance.setArguments(args);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments, the route, token and unique name stay null, so createFlutterEngine takes
    // the standalone branch.
    if (getArguments() != null) {
      mRoute = getArguments().getString("route");
      mParams = getArguments().getSerializable("params");
      mDynamicDillPath = getArguments().getString("package_dill_path");
      mViewToken = getArguments().getString("viewToken");
      mUniqueRouteName = RouteUtils.getUniqueRouteName(mRoute, this);
      VesselMonitor.getInstance().notifyOnPageCreated(mUniqueRouteName);
    }
    // The engine is created only after mViewToken and mUniqueRouteName are set, because
    // createFlutterEngine uses both to choose a shared or a standalone engine.
    mFlutterEngine = createFlutterEngine();
    // This is null when the manager recorded no registry for the engine; later route, bridge and
    // lifecycle code checks it or passes it on.
    mPluginRegistry = FlutterEngineManager.getInstance()
        .getPluginRegistryOfEngine(mFlutterEngine);

    if (mPluginRegistry != null) {
      RouteAppPlugin routeAppPlugin = RouteAppPlugin
          .getRouteAppPluginFromRegistry(mPluginRegistry);
      if (routeAppPlugin != null) {
        routeAppPlugin.registerRouteCallback(mUniqueRouteName, this);
      }
    }
    // attachActivity calls getActivity() directly, so onCreate relies on the fragment already
    // having an activity.
    attachActivity();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    AppLifecycleManager.addAppLifecycleListener(getActivity(), mPluginRegistry);
    mPageLifecycleManager = new PageLifecycleManager(mUniqueRouteName, mPluginRegistry);
  }

  /**
   * The order is: attach the view to the engine, bind the bridge to the activity and view, push
   * the route if it is not yet pushed, then showPage; the last two do nothing until the route
   * channel is ready.
   */
  protected final void onShow() {
    if (mDynamicFlutterView != null) {
      mDynamicFlutterView.attachToFlutterEngine(mFlutterEngine);
      //绑定Activity
      if (mPluginRegistry != null && getActivity() != null && mDynamicFlutterView != null) {
        FlutterBridgeImpl flutterBridge = VesselBridgeManager
            .getVesselPluginHolder(mPluginRegistry).getFlutterBridge();
        if (flutterBridge != null) {
          flutterBridge.delegate(getActivity(), mDynamicFlutterView);
        }
      }
    }
    tryNavigateToRoute();
    showPage();
  }

  public String getUniquePageName() {
    return mUniqueRouteName;
  }

  /**
   * Subclasses return true to keep a bitmap of the last frame on screen while the view is
   * detached; the same flag makes the surface background transparent in onCreateView.
   */
  protected boolean showScreenShotWhenHide() {
    return false;
  }

  /**
   * The screenshot is taken before detaching, because showScreenShotCover reads the bitmap from
   * the renderer that is still attached to the view.
   */
  protected final void onHide() {
    if (mDynamicFlutterView != null) {
      if (showScreenShotWhenHide()) {
        mDynamicFlutterView.showScreenShotCover();
      }
      mDynamicFlutterView.detachFromFlutterEngine();
    }
  }

  /**
   * Binds the engine's activity control surface to the current activity; TrickLifecyclePlugin
   * skips this when that activity is already bound. getActivity() must be non-null here.
   */
  private void attachActivity() {
    TrickLifecyclePlugin
        .tryAttachActivity(mFlutterEngine.getActivityControlSurface(), getActivity(),
            getActivity().getLifecycle());
  }

  @Override
  public void onResume() {
    super.onResume();
    // This repeats on every resume, so an engine shared through a token is bound to this
    // fragment's activity again after another page used it.
    attachActivity();
    if (isShowing()) {
      onShow();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    onHide();
    // d() is called on the control surface only when the activity is finishing; an ordinary pause
    // only detaches the view.
    if (getActivity().isFinishing()) {
      mFlutterEngine.getActivityControlSurface().d();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The route is popped first, while the registry and engine still exist.
    popCurrentRoute();
    // A standalone engine (no token) is destroyed at once; a token engine is released by the
    // manager only when no page for that token remains.
    if (TextUtils.isEmpty(mViewToken)) {
      FlutterEngineManager.getInstance().destroyEngine(mFlutterEngine);
    } else {
      FlutterEngineManager.getInstance().onPageDestroyed(mViewToken, mUniqueRouteName);
    }
  }

  /**
   * Called from onShow and from onRouteChannelReady, so whichever of the two comes last performs
   * the push.
   */
  private void tryNavigateToRoute() {
    if (!mIsRoutePushed && !TextUtils.isEmpty(mRoute) && mPluginRegistry != null) {
      RouteAppPlugin routeAppPlugin = RouteAppPlugin
          .getRouteAppPluginFromRegistry(mPluginRegistry);
      if (routeAppPlugin != null && routeAppPlugin.isRouteChannelReady()) {
        routeAppPlugin.navigateTo(mRoute, mUniqueRouteName, mParams, new RouteResultCallback());
      }
    }
  }

  /**
   * Sent on every onShow, while navigateTo is sent once; it is skipped while the route channel is
   * not ready, and onRouteChannelReady does not retry it.
   */
  private void showPage() {
    if (mPluginRegistry == null) {
      return;
    }
    RouteAppPlugin routeAppPlugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mPluginRegistry);
    if (routeAppPlugin != null && routeAppPlugin.isRouteChannelReady()) {
      routeAppPlugin.showPage(mUniqueRouteName, new RouteResultCallback());
    }
  }

  /**
   * Skipped when the route or the unique name is empty, and then mIsRoutePushed stays as it was.
   */
  private void popCurrentRoute() {
    if (!TextUtils.isEmpty(mRoute) && !TextUtils.isEmpty(mUniqueRouteName)
        && mPluginRegistry != null) {
      RouteAppPlugin routeAppPlugin = RouteAppPlugin
          .getRouteAppPluginFromRegistry(mPluginRegistry);
      if (routeAppPlugin != null) {
        routeAppPlugin.popFlutter(mUniqueRouteName);
      }
      mIsRoutePushed = false;
    }
  }

  @Override
  public void onRouteChannelReady() {
    if (isShowing()) {
      tryNavigateToRoute();
    }
  }

  @Override
  public void finishPage(Map<String, Object> resultMap) {
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // When the fragment's view is recreated, the existing view is returned; removing the listener
    // before adding it keeps exactly one first-frame listener.
    if (mDynamicFlutterView != null) {
      mDynamicFlutterView.removeOnFirstFrameRenderedListener(mFirstFrameListener);
      mDynamicFlutterView.addOnFirstFrameRenderedListener(mFirstFrameListener);
      return mDynamicFlutterView;
    }
    // A new view starts with its cover visible; RouteResultCallback.success hides it after the
    // route reply.
    mDynamicFlutterView = createFlutterViewBuilder().build();
    mDynamicFlutterView.showOriginalCover();
    if (showScreenShotWhenHide()) {
      mDynamicFlutterView.setTransparentBackground();
    }
    mDynamicFlutterView.addOnFirstFrameRenderedListener(mFirstFrameListener);
    return mDynamicFlutterView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mDynamicFlutterView != null) {
      // The view itself is kept for the next onCreateView; only the listener is dropped.
      mDynamicFlutterView.removeOnFirstFrameRenderedListener(mFirstFrameListener);
    }
  }

  protected DynamicFlutterViewBuilder createFlutterViewBuilder() {
    return new DynamicFlutterViewBuilder(getContext());
  }

  /**
   * Decides whether onResume and onRouteChannelReady actually show the page or navigate.
   */
  protected abstract boolean isShowing();

  /**
   * Called with the new engine's registry only when an engine is actually created; an engine
   * already cached for the token skips it.
   */
  protected abstract void onRegisterPlugins(PluginRegistry pluginRegistry);

  // Pages with a view token share a cached engine; others get a standalone one.
  private a_2 createFlutterEngine() {
    PluginRegisterCallback pluginRegisterCallback = new PluginRegisterCallback() {
      @Override
      public void onPluginRegister(PluginRegistry pluginRegistry) {
        onRegisterPlugins(pluginRegistry);
      }
    };
    if (!TextUtils.isEmpty(mViewToken)) {
      return FlutterEngineManager.getInstance()
          .obtainFlutterEngine(getContext(), mViewToken, mUniqueRouteName, mDynamicDillPath,
              pluginRegisterCallback);
    } else {
      return FlutterEngineManager.getInstance()
          .createFlutterEngine(getContext(), null, mDynamicDillPath, pluginRegisterCallback);
    }
  }

  /**
   * One reply handler for both navigateTo and showPage: success marks the route as pushed and
   * removes the cover, while error and notImplemented leave the cover in place.
   */
  class RouteResultCallback implements MethodChannel.Result {

    @Override
    public void success(@Nullable Object result) {
      mIsRoutePushed = true;
      mDynamicFlutterView.hideCover();
    }

    @Override
    public void error(String errorCode, @Nullable String errorMessage,
        @Nullable Object errorDetails) {

    }

    @Override
    public void notImplemented() {

    }
  }
}
