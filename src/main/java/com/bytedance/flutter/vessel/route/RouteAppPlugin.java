/*
 * Bridges native routing and Flutter pages over the tt_route_app method channel. Native code calls
 * Dart through navigateTo, showPage, popFlutter, postLifecycle and controlWebServer. onMethodCall
 * answers Dart's requests to open native routes, report route history, toggle the status bar and
 * close pages. Per-route IRouteCallback objects registered by native pages are held weakly and
 * notified when Dart reports the channel ready or asks to pop that route; the ready flag set there
 * is cleared again by destroy. Static fields hold process-wide settings such as the native route
 * handler, destroy config provider, executor and screenshot flag.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.bridge.VesselPluginHolder;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;

import io.flutter.embedding.engine.a_2;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * {@link RouteAppPlugin} 是与Flutter通信的关键。
 */
public class RouteAppPlugin implements MethodChannel.MethodCallHandler {

    /**
     * One history entry built from historyChanged; either field is null when the map from Dart
     * lacks that key.
     */
    public static class Route {
        public final String name;
        public final String type;

        public Route(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Lets the host choose a destroy policy per route; stored statically through
     * setDestroyConfigProvider.
     */
    public interface IDestroyConfigProvider {
        RouteDestroyConfig getDestroyConfig(String route);
    }

    /**
     * Receives the whole route stack each time Dart sends historyChanged.
     */
    public interface IRouteHistoryListener {
        void onRouteHistoryChanged(List<Route> routeHistory);
    }

    /**
     * Set by both init and setNativeRouteHandler; while it is null, openNativeRoute answers with
     * an error.
     */
    private static INativeRouteHandler sNativeRouteHandler;
    private static boolean sIsUseSystemScreenshot = false;

    private static final String METHOD_CHANNEL_NAME = "tt_route_app";
    private PluginRegistry.Registrar mRegistrar;
    private MethodChannel mMethodChannel;
    /**
     * True only between Dart's onRouteChannelReady call and destroy.
     */
    private boolean mIsRouteChannelReady;
    private static IDestroyConfigProvider sDestroyConfigProvider = null;
    /**
     * Listeners are called in insertion order on the thread running onMethodCall. Duplicates are
     * not filtered, so a listener added twice is notified twice.
     */
    private final List<IRouteHistoryListener> mRouteHistoryListeners =
            new LinkedList<>();

    // 用于端侧transaction回调
    private final Map<String, WeakReference<IRouteCallback>> mRouteClients = new HashMap<>();

    private RouteAppPlugin(PluginRegistry.Registrar registrar, MethodChannel methodChannel) {
        this.mRegistrar = registrar;
        this.mMethodChannel = methodChannel;
    }

    /**
     * 内部自行创建MethodChannel.
     * <p>
     * Plugin registration.
     */
    public static RouteAppPlugin registerWith(PluginRegistry.Registrar registrar) {
        // Creates the channel and installs the new plugin as its handler, so Dart calls on
        // tt_route_app reach onMethodCall.
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), METHOD_CHANNEL_NAME);

        RouteAppPlugin plugin = new RouteAppPlugin(registrar, channel);
        channel.setMethodCallHandler(plugin);
        return plugin;
    }

    /**
     * Looks the plugin up through the registry's VesselPluginHolder; null when no holder exists
     * for that registry.
     */
    public static RouteAppPlugin getRouteAppPluginFromRegistry(@NonNull PluginRegistry pluginRegistry) {
        VesselPluginHolder pluginHolder = VesselBridgeManager.getVesselPluginHolder(pluginRegistry);
        if (pluginHolder != null) {
            return pluginHolder.getRouteAppPlugin();
        }
        return null;
    }

    /**
     * register IFlutterViewListener 监听并添加flutter view
     */
    public static void addFlutterViewListener(IFlutterViewListener listener) {
        FlutterViewManager.instance().addFlutterViewListener(listener);
    }

   /**
     * register IFlutterViewListener 监听并移除flutter view
     */
    public static void removeFlutterViewListener(IFlutterViewListener listener) {
        FlutterViewManager.instance().removeFlutterViewListener(listener);
    }

    /**
     * Overload for engine listeners: despite the method name, it forwards to FlutterEngineManager
     * rather than FlutterViewManager.
     */
    public static void addFlutterViewListener(IFlutterEngineListener listener) {
        FlutterEngineManager.getInstance().addFlutterEngineListener(listener);
    }

    public static void removeFlutterViewListener(IFlutterEngineListener listener) {
        FlutterEngineManager.getInstance().removeFlutterEngineListener(listener);
    }

    // Flutter 初始化使用的线程池，未设置时使用单线程池
    private static Executor sExecutor = null;

    public static void setExecutor(Executor executor) {
        sExecutor = executor;
    }

    /**
     * Creates a single-thread executor on first use when none was set; a later setExecutor
     * replaces it.
     */
    static Executor getExecutor() {
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }

        return sExecutor;
    }

    /**
     * 设置一个nativeRouteHandler，用于在Flutter端调用原生路由时可以跳转到原生.
     *
     * @param handler TODO (add remark: 不要用，请使用init)
     */
    @Deprecated
    public static void setNativeRouteHandler(INativeRouteHandler handler) {
        // Writes the same field as init.
        sNativeRouteHandler = handler;
    }

    /**
     * FlutterView是否创建之后销毁掉缓存
     * 注意：该变量控制的是创建FlutterEngine对象的时机，
     * 新版本支持灵活设置，此处会忽略此设置
     *
     * @param isDestroy 是否销毁
     * @deprecated TODO (add remark: 不要用，请使用IDestroyConfigProvider)
     */
    @Deprecated
    public static void setIsDestroyView(boolean isDestroy) {

    }

    /**
     * FlutterView是否创建之后销毁掉缓存
     * 注意：该变量控制的是创建FlutterEngine对象的时机，
     * 新版本的缓存销毁是精确到每个route的，默认返回未false
     *
     * @return 是否销毁
     * @deprecated TODO (add remark: 不要用，请使用为精确到每个route.IDestroyConfigProvider)
     */
    @Deprecated
    public static boolean isDestroyView() {
        return false;
    }

    /**
     * 设置缓存View销毁策略
     *
     * @param provider 配置提供者
     */
    public static void setDestroyConfigProvider(IDestroyConfigProvider provider) {
        sDestroyConfigProvider = provider;
    }

    /**
     * 获取缓存View销毁策略
     *
     * @return 返回单例配置提供者
     */
    public static IDestroyConfigProvider getDestroyConfigProvider() {
        return sDestroyConfigProvider;
    }

    /**
     * 注册一个路由实现，用于Flutter调用原生路由时跳转.
     */
    public static void init(INativeRouteHandler nativeRouteHandler) {
        RouteAppPlugin.sNativeRouteHandler = nativeRouteHandler;
    }

    /**
     * 设置缓存图片大小.
     *
     * @param cacheImageCount 缓存图片数量
     */
    public static void setCacheImageCount(int cacheImageCount) {
        // Writes straight into CoverCacheManager's static sCacheLimit.
        CoverCacheManager.sCacheLimit = cacheImageCount;
    }

    /**
     * 是否使用flutter渲染系统截图.
     */
    public static void setIsUseSystemScreenshot(boolean isUseSystemScreenshot) {
        sIsUseSystemScreenshot = isUseSystemScreenshot;
    }

    /**
     * 获取是否使用flutter渲染系统截图.
     *
     * @return Flutter自己渲染系统截图
     */
    static boolean isUseSystemScreenshot() {
        return sIsUseSystemScreenshot;
    }

    /**
     * 将Route信息写入到Intent中，供目标Activity取出后展示FlutterView.
     */
    @Deprecated
    public static void applyExtrasToIntent(
            @NonNull Intent virtualIntent,
            @Nullable String route,
            @Nullable HashMap params,
            @Nullable String viewToken,
            @Nullable String packageDillPath
    ) {

        // Each extra is written only when present, so the receiving Activity sees a missing key
        // rather than an empty or null value. The keys used are route, params, viewToken and
        // package_dill_path.
        if (!TextUtils.isEmpty(route)) {
            virtualIntent.putExtra("route", route);
        }
        if (params != null) {
            virtualIntent.putExtra("params", params);
        }
        if (!TextUtils.isEmpty(viewToken)) {
            virtualIntent.putExtra("viewToken", viewToken);
        }

        if (!TextUtils.isEmpty(packageDillPath)) {
            virtualIntent.putExtra("package_dill_path", packageDillPath);
        }
    }

    /**
     * 根据ViewToken获取FlutterView.
     */
    @Nullable
    public static View getFlutterView(String viewToken) {
        return FlutterViewManager.instance().getFlutterView(viewToken);
    }

    /**
     * 预创建Flutter View
     *
     * @param activity         当前宿主
     * @param callback         插件注册回调接口
     */
    public static void preCreateFlutterView(Activity activity, @NonNull IPluginRegistrantCallback callback, FlutterViewTransHelper.ViewType viewType) {
        // Shorthand for the full overload, with an empty jsBundle and a null nameBundle.
        FlutterViewManager.instance().preCreateFlutterView(activity, callback, viewType, "", null);
    }

    public static void preCreateFlutterView(Activity activity, @NonNull IPluginRegistrantCallback callback, FlutterViewTransHelper.ViewType viewType, String jsBundle, String nameBundle) {
        FlutterViewManager.instance().preCreateFlutterView(activity, callback, viewType, jsBundle, nameBundle);
    }

    public static void preCreateFlutterEngine(Context context, String jsBundle, String nameBundle, PluginRegisterCallback pluginRegisterCallback){
        // Passes null as the third argument of obtainFlutterEngine.
        FlutterEngineManager.getInstance().obtainFlutterEngine(context, jsBundle, null, nameBundle, pluginRegisterCallback);
    }
    /**
     * 添加界面路由栈监听
     *
     * @param listener IRouteHistoryListener
     */
    public void addRouteHistoryListener(IRouteHistoryListener listener) {
        mRouteHistoryListeners.add(listener);
    }

    /**
     * 删除界面路由栈监听
     *
     * @param listener IRouteHistoryListener
     */
    public void removeRouteHistoryListener(IRouteHistoryListener listener) {
        mRouteHistoryListeners.remove(listener);
    }

    /**
     * Sent with no result callback, so Dart's reply or failure is ignored. The value is true when
     * the channel becomes ready and false from destroy.
     */
    private void controlWebServer(final boolean control) {
        mMethodChannel.invokeMethod("controlWebServer", control, null);
    }

    public boolean isRouteChannelReady() {
        return mIsRouteChannelReady;
    }

    /**
     * Clears the ready flag before telling Dart to stop the web server.
     */
    void destroy() {
        mIsRouteChannelReady = false;
        controlWebServer(false);
    }

    // ---============================== 端侧回调 ==============================---
    public interface IRouteCallback {
        void onRouteChannelReady();

        void finishPage(Map<String, Object> arguments);
    }

    /**
     * Held weakly so a registered page can still be collected; a second registration for the same
     * route replaces the first. Entries leave the map through popFlutter or Dart's popFlutterView.
     */
    public void registerRouteCallback(String route, IRouteCallback callback) {
        mRouteClients.put(route, new WeakReference<>(callback));
    }

    // ---============================== 端侧调用 ==============================---
    public void navigateTo(String route, String jsBundle, Object args, MethodChannel.Result result) {
        // Note the key mapping: route goes under url and jsBundle under route. For example,
        // navigateTo("/a", "main", null, r) sends {url: "/a", params: null, route: "main"}.
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", route);
        arguments.put("params", args);
        arguments.put("route", jsBundle);

        mMethodChannel.invokeMethod("navigateTo", arguments, result);
    }

    public void showPage(String url, MethodChannel.Result result) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("route", url);

        mMethodChannel.invokeMethod("showPage", arguments, result);
    }

    /**
     * 退出Flutter界面并返回.
     */
    public void popFlutter(String uniquePageName) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("route", uniquePageName);

        // Tells Dart first, then forgets the route's callback, so a later popFlutterView for this
        // name finds nothing unless the route registers again.
        mMethodChannel.invokeMethod("popFlutter", arguments, null);
        mRouteClients.remove(uniquePageName);
    }

    public void postLifecycle(String uniquePageName, LifecycleState state) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("route", uniquePageName);
        arguments.put("state", state.getState());
        mMethodChannel.invokeMethod("lifecycle", arguments, null);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Read once per call and may be null when the registrar has no Activity; the branches that
        // use it check for null first.
        final Activity activity = mRegistrar.activity();

        // Every branch answers result exactly once, and unknown method names fall through to
        // notImplemented.
        if (methodCall.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (methodCall.method.equals("destroyFlutterView")) {
            // Acknowledged without any native work.
            result.success(null);
        } else if (methodCall.method.equals("onRouteChannelReady")) {
            mIsRouteChannelReady = true;
            // Callbacks whose page was already collected are skipped but stay in the map.
            for (WeakReference<IRouteCallback> item : mRouteClients.values()) {
                final IRouteCallback callback = item.get();
                if (callback != null) {
                    callback.onRouteChannelReady();
                }
            }
            controlWebServer(true);
            result.success(null);
        } else if (methodCall.method.equals("openNativeRoute")) {
            // 需要解析出来openUrl和extras
            if (sNativeRouteHandler == null || activity == null) {
                // Error code "1" covers both a missing handler and a missing Activity.
                result.error("1", "没有注册NativeRouteHandler", null);
            } else {
                String openUrl = (String) methodCall.argument("openUrl");
                Map args = (Map) methodCall.argument("extras");
                sNativeRouteHandler.handleNativeRoute(activity, openUrl, args);
                result.success(null);
            }
        } else if (methodCall.method.equals("historyChanged")) {
            // With no listeners the arguments are not parsed at all, yet the call still succeeds.
            if (!mRouteHistoryListeners.isEmpty()) {
                final List<Map<String, String>> historyArray =
                        (List<Map<String, String>>) methodCall.arguments();

                final List<Route> routes = new LinkedList<>();
                // Each item is a map with name and type keys, e.g. {name: "a", type: "b"} becomes
                // Route("a", "b").
                for (Map<String, String> historyItem : historyArray) {
                    routes.add(new Route(historyItem.get("name"), historyItem.get("type")));
                }

                for (IRouteHistoryListener listener : mRouteHistoryListeners) {
                    listener.onRouteHistoryChanged(routes);
                }
            }
            result.success(null);
        } else if (methodCall.method.equals("shouldHideStatusBar")) {
            final Boolean shouldHideStatusBar = (Boolean) methodCall.argument("shouldHideStatusBar");
            // A missing argument or no Activity leaves the window flags unchanged; true sets
            // FLAG_FULLSCREEN and false clears it.
            if (shouldHideStatusBar != null && activity != null) {
                if (shouldHideStatusBar) {
                    activity.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            result.success(null);
        } else if (methodCall.method.equals("popFlutterView")) {
            final String routeName = (String) methodCall.argument("routeName");
            final WeakReference<IRouteCallback> callback = mRouteClients.get(routeName);
            if (callback != null) {
                final IRouteCallback clientCallback = callback.get();
                if (clientCallback != null) {
                    clientCallback.finishPage((Map<String, Object>) methodCall.argument("params"));
                }
                // Removed even when the callback was already collected, so each route's entry is
                // used by at most one pop.
                mRouteClients.remove(routeName);
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Registered through the static addFlutterViewListener and handed to FlutterViewManager.
     */
    public interface IFlutterViewListener {
        /**
         * flutterview创建完成
         *
         * @param viewToken flutterview唯一标识
         * @param flutterView flutterview实例
         */
        void onFlutterViewCreated(String viewToken, View flutterView);

        /**
         * flutterview销毁
         *
         * @param viewToken flutterview唯一标识
         * @param flutterView flutterview实例
         */
        void onFlutterViewDestroyed(String viewToken, View flutterView);
    }

    /**
     * Registered through the add and removeFlutterViewListener overloads that take this type,
     * which forward to FlutterEngineManager.
     */
    public interface IFlutterEngineListener {
        /**
         * flutterengine创建完成
         *
         * @param engineName  flutterengine唯一标识
         * @param engine      flutterengine实例
         * @param registry    registry
         */
        void onFlutterEngineCreated(String engineName, a_2 engine, PluginRegistry registry);

        /**
         * flutterengine销毁
         *
         * @param engineName  flutterengine唯一标识
         * @param engine      flutterengine实例
         * @param registry    registry
         */
        void onFlutterEngineDestroyed(String engineName, a_2 engine, PluginRegistry registry);
    }

    /**
     * Passed to preCreateFlutterView, which hands it to FlutterViewManager together with the view
     * type.
     */
    public interface IPluginRegistrantCallback {
        /**
         * Vessel绑定
         *
         * @param view (FlutterView or FlutterTextureView)
         */
        void onRegisterPlugins(View view);
    }
}
