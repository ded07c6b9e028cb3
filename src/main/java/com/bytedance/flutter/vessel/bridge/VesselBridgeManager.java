/*
 * Connects a Flutter method channel to a bridge framework and registers named bridge handlers on
 * the shared Bridges singleton. registerGlobalMethods runs once: it installs a handler into
 * VesselPlugin and registers every named module. After that, each VesselPlugin.registerWith call
 * reaches registerPlugin. registerPlugin builds a FlutterBridgeImpl over the channel, publishes a
 * VesselPluginHolder (which getVesselPluginHolder reads back), registers the route, video and
 * monitor plugins, and can add a host image loader. postEventToFlutter sends an event to one or to
 * all FlutterBridgeHost modules. Until registerGlobalMethods or initPluginHandler has run,
 * VesselPlugin.registerWith does nothing.
 */
package com.bytedance.flutter.vessel.bridge;

import android.graphics.Bitmap;
import android.support.annotation.UiThread;
import android.view.View;

import com.bytedance.flutter.vessel.bridge.api.app.VLAppBridge;
import com.bytedance.flutter.vessel.bridge.api.business.VLPayBridge;
import com.bytedance.flutter.vessel.bridge.api.business.VLShareBridge;
import com.bytedance.flutter.vessel.bridge.api.business.VLUserBridge;
import com.bytedance.flutter.vessel.bridge.api.device.VLConnectivityBridge;
import com.bytedance.flutter.vessel.bridge.api.device.VLDeviceBridge;
import com.bytedance.flutter.vessel.bridge.api.device.VLDeviceOrientationBridge;
import com.bytedance.flutter.vessel.bridge.api.device.VLLocationBridge;
import com.bytedance.flutter.vessel.bridge.api.device.VLScreenBridge;
import com.bytedance.flutter.vessel.bridge.api.log.VLALogBridge;
import com.bytedance.flutter.vessel.bridge.api.monitor.VLMonitorBridge;
import com.bytedance.flutter.vessel.bridge.api.monitor.VLTrackBridge;
import com.bytedance.flutter.vessel.bridge.api.network.VLDownloadBridge;
import com.bytedance.flutter.vessel.bridge.api.network.VLNetworkBridge;
import com.bytedance.flutter.vessel.bridge.api.network.VLUploadBridge;
import com.bytedance.flutter.vessel.bridge.api.settings.VLSettingsBridge;
import com.bytedance.flutter.vessel.bridge.api.storage.VLStorageBridge;
import com.bytedance.flutter.vessel.bridge.api.ui.VLUIBridge;
import com.bytedance.flutter.vessel.bridge.api.websocket.VLWebSocketBridge;
import com.bytedance.flutter.vessel.bridge.extension.error.VLErrorTraceBridge;
import com.bytedance.flutter.vessel.component.image.LoadCallback;
import com.bytedance.flutter.vessel.component.image.VLImageBridge;
import com.bytedance.flutter.vessel.component.video.VLVideoBridge;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostImageService;
import com.bytedance.flutter.vessel.monitor.MonitorPlugin;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.transbridge.integrete.GsonMethodCodec;
import com.bytedance.flutter.vessel.transbridge.integrete.VesselFlutterAdapter;
import com.bytedance.flutter.vessel.transbridge.integrete.VesselMethodCallHandler;
import com.bytedance.flutter.vessel.utils.ThreadUtil;
import com.bytedance.transbridge.core.IBridgeHost;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.Bridges;
import com.bytedance.transbridgefluimpl.models.BridgeMethods;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeHost;
import com.bytedance.transbridgefluimpl.spec.flutter.FlutterBridgeImpl;
import com.google.gson.JsonElement;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.AndroidImageLoader;
import io.flutter.view.NativeLoadCallback;

import java.util.List;

/**
 * bridge 消息管理
 */
public class VesselBridgeManager {

    /**
     * Key that getVesselPluginHolder passes to valuePublishedByPlugin; the lookup finds the holder
     * only if the registrar that published it was obtained under this same name.
     */
    public static final String PLUGIN_NAME = "com.bytedance.flutter.vessel.bridge.VesselPlugin";
    /**
     * The Dart side must open a channel with this exact name and a codec compatible with
     * GsonMethodCodec, or calls never meet.
     */
    private static final String METHOD_CHANNEL_NAME = "flutter/bd_vessel";

    /**
     * Set before any registration work so a repeated registerGlobalMethods call returns at once;
     * nothing resets it.
     */
    private static boolean globalMethodRegistered = false;

    /**
     * Identity codec: postEventToFlutter hands eventData to sendEvent unchanged through it.
     */
    private static IBridgeHost.EventCodec<Object> sCodec = new IBridgeHost.EventCodec<Object>() {
        @Override
        public Object codec(Object obj) {
            return obj;
        }
    };

    /**
     * Yields null when nothing was published under PLUGIN_NAME; the cast fails if something other
     * than a VesselPluginHolder was published there.
     */
    public static VesselPluginHolder getVesselPluginHolder(PluginRegistry registry) {
        return (VesselPluginHolder) registry.valuePublishedByPlugin(PLUGIN_NAME);
    }

    /**
     * Runs once per registrar handed over by VesselPlugin. The order matters: the bridge is built
     * and the holder published before the optional image loader, so the early return further down
     * only skips that loader.
     */
    public static void registerPlugin(PluginRegistry.Registrar registrar) {
        final VesselMethodCallHandler methodCallHandler = new VesselMethodCallHandler(registrar);
        // Arguments and results on this channel go through GsonMethodCodec, so the handler and the
        // bridge work with Gson values.
        final MethodChannel methodChannel = new MethodChannel(registrar.messenger(), METHOD_CHANNEL_NAME, GsonMethodCodec.INSTANCE);

        final FlutterBridgeImpl flutterBridge = new FlutterBridgeImpl(new VesselFlutterAdapter(methodChannel, methodCallHandler));

        // A failed delegation is logged and then passed over, so the holder and the other plugins
        // still get registered.
        try {
            flutterBridge.delegate(registrar.activity(), registrar.h());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Registered before the holder is built, so the holder can keep a reference to it.
        RouteAppPlugin routeAppPlugin = RouteAppPlugin.registerWith(registrar);

        VesselPluginHolder holder = new VesselPluginHolder();
        holder.routeAppPlugin = routeAppPlugin;
        holder.flutterBridge = flutterBridge;

        // After this, getVesselPluginHolder on the same registry returns this holder with its
        // bridge and route plugin.
        registrar.publish(holder);

        VLVideoBridge.registerWith(registrar);

        MonitorPlugin.registerWith(registrar);

        // Host image loading is optional. Without IHostImageService, or when registrar.view() is
        // null, no loader is installed.
        final IHostImageService service = VesselServiceRegistry.getService(IHostImageService.class);

        if (service != null) {
            // Returning here is harmless to the rest of the setup because the loader is the last
            // step.
            if (registrar.view() == null)
                return;

            // The loader only forwards: load requests go to the host service, and the same key is
            // later passed to release so the host can free what it loaded for that key.
            registrar.view().registerImageLoader(new AndroidImageLoader.a_2() {
                @Override
                public void load(String url, int width, int height, float scale, NativeLoadCallback nativeLoadCallback, String key) {
                    // 交给宿主的图片服务加载，并把结果回传给原生回调
                    service.load(url, width, height, scale, new LoadCallback() {
                        @Override
                        public void onLoadSuccess(String url, Bitmap bitmap) {
                            // The URL and bitmap reported by the host are passed through
                            // unchanged.
                            nativeLoadCallback.onLoadSuccess(url, bitmap);

                        }

                        @Override
                        public void onLoadFail(String url) {
                            // A host failure is reported to the native side under the same URL.
                            nativeLoadCallback.onLoadFail(url);

                        }
                    }, key);
                }

                @Override
                public void release(String key) {
                    service.release(key);
                }
            });

        }
    }

    /**
     * Replaces any handler set before, so VesselPlugin.registerWith always ends in registerPlugin
     * below.
     */
    public static void initPluginHandler() {
        VesselPlugin.setRegisterHandler(new VesselPlugin.VesselRegisterHandler() {
            @Override
            public void registerPlugin(PluginRegistry.Registrar registrar) {
                VesselBridgeManager.registerPlugin(registrar);
            }
        });
    }

    /**
     * Idempotent: only the first call does the work.
     */
    public static void registerGlobalMethods() {
        if (globalMethodRegistered)
            return;

        globalMethodRegistered = true;

        initPluginHandler();

        // Modules registered by class go through the class overload, which either instantiates
        // ComposeMethod types or registers the class directly.
        register("App", VLAppBridge.class);
        register("Screen", VLScreenBridge.class);
        register("Location", VLLocationBridge.class);
        register("Device", VLDeviceBridge.class);
        register("Connectivity", VLConnectivityBridge.class);
        // Registered as a ready instance under a full dotted method name rather than as a module
        // class; the two cancel entries below follow the same pattern.
        register("Orientation.setDeviceOrientation", new VLDeviceOrientationBridge());

        register("Monitor", VLMonitorBridge.class);
        register("Track", VLTrackBridge.class);

        register("Storage", VLStorageBridge.class);

        register("Image", VLImageBridge.class);

        register("WebSocket", VLWebSocketBridge.class);

        register("ErrorTrace", VLErrorTraceBridge.class);

        register("Settings", VLSettingsBridge.class);

        register("Network", VLNetworkBridge.class);

        register("DownloadTaskController.cancel", new VLDownloadBridge());

        register("UploadTaskController.cancel", new VLUploadBridge());

        register("UI", VLUIBridge.class);

        register("Pay", VLPayBridge.class);

        register("Share", VLShareBridge.class);

        register("User", VLUserBridge.class);

        register("Alog", VLALogBridge.class);
    }


    /**
     * An instance is handed straight to Bridges with no type check.
     */
    public static void register(String name, IBridgeMethod method) {
        Bridges.getInstance().register(name, method);
    }

    /**
     * The unchecked cast below is backed by the isAssignableFrom check. ComposeMethod types get a
     * null instance, so the three-argument overload creates one; any other class is registered as
     * a class.
     */
    public static void register(String name, Class<? extends IBridgeMethod> method) {
        if (BridgeMethods.ComposeMethod.class.isAssignableFrom(method)) {
            register(name, null, (Class<BridgeMethods.ComposeMethod>) method);
        } else {
            Bridges.getInstance().register(name, method);
        }
    }

    /**
     * If no instance is given, one is built with the no-arg constructor. Should that throw, the
     * stack trace is printed and the class is still registered, with a null instance.
     */
    public static void register(String name, BridgeMethods.ComposeMethod method, Class<? extends BridgeMethods.ComposeMethod> methodClazz) {
        try {
            if (method == null) {
                method = methodClazz.newInstance();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Bridges.getInstance().register(name, methodClazz, method);
    }


    /**
     * The send runs later inside a Runnable given to ThreadUtil.asyncMain, not during this call.
     */
    @UiThread
    public static void postEventToFlutter(final View flutterView, final String eventId, final JsonElement eventData) {
        ThreadUtil.asyncMain(new Runnable() {
            @Override
            public void run() {
                // A null view broadcasts to every registered FlutterBridgeHost; otherwise only the
                // host bound to that view gets the event. If no host is found, the event is
                // dropped silently.
                if (flutterView == null) {
                    List<FlutterBridgeHost> modules = Bridges.getInstance().getModules(IBridgeHost.class, FlutterBridgeHost.class);
                    if (modules == null)
                        return;
                    for (FlutterBridgeHost module : modules) {
                        module.sendEvent(eventId, eventData, sCodec);
                    }
                } else {
                    FlutterBridgeHost module = Bridges.getInstance().getModule(flutterView, IBridgeHost.class, FlutterBridgeHost.class);
                    if (module == null)
                        return;
                    module.sendEvent(eventId, eventData, sCodec);
                }
            }
        });
    }
}
