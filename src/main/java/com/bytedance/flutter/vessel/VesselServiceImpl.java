/*
 * init runs under the class lock behind a static flag, so repeated or concurrent calls register
 * everything only once. A null application returns before the flag is set, so a later call with a
 * real application still does the setup. The host services go into VesselServiceRegistry first,
 * and only then are the monitor, the route handler and the global bridge methods set up.
 */
package com.bytedance.flutter.vessel;

import android.app.Application;

import com.bytedance.common.wschannel.WsChannelSdk;
import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostSettingsService;
import com.bytedance.flutter.vessel.host.api.IHostUIService;
import com.bytedance.flutter.vessel.host.api.device.IHostConnectivityService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.bytedance.flutter.vessel.host.api.network.IHostNetworkService;
import com.bytedance.flutter.vessel.host.api.network.IHostTaskService;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoService;
import com.bytedance.flutter.vessel.host.api.websocket.IHostWebSocketService;
import com.bytedance.flutter.vessel.host.impl.DefaultConnectivityImpl;
import com.bytedance.flutter.vessel.host.impl.DefaultUIImpl;
import com.bytedance.flutter.vessel.host.impl.DefaultVideoImpl;
import com.bytedance.flutter.vessel.impl.HostSettingsTTImpl;
import com.bytedance.flutter.vessel.impl.monitor.HostMonitorImpl;
import com.bytedance.flutter.vessel.impl.monitor.HostTrackImpl;
import com.bytedance.flutter.vessel.impl.net.HostNetworkImpl;
import com.bytedance.flutter.vessel.impl.net.HostTaskImpl;
import com.bytedance.flutter.vessel.impl.wschannel.HostWsChannelImpl;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.monitor.impl.SDKMonitorImpl;
import com.bytedance.flutter.vessel.route.DefaultNativeRouteHandler;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;

/**
 * The app's vessel services: registers its host implementations (connectivity, UI, settings,
 * monitor, track, network and tasks, web socket, video), the monitor behind VesselMonitor, the
 * native route handler, and the bridge modules. Services the app has no implementation of (pay,
 * share, user, alog, route, image) stay unregistered, and their bridges answer so.
 */
public final class VesselServiceImpl {

    private static boolean sInitialized;

    private VesselServiceImpl() {
    }

    public static synchronized void init(Application application) {
        // A null application returns early and leaves sInitialized false, so a later call can
        // still initialise.
        if (sInitialized || application == null) {
            return;
        }
        // The flag is set before any registration, so if a registration throws, later calls still
        // return early and do not retry.
        sInitialized = true;
        // Only the connectivity and task implementations receive the application; the other
        // implementations are built without it.
        VesselServiceRegistry.registerService(IHostConnectivityService.class, new DefaultConnectivityImpl(application));
        VesselServiceRegistry.registerService(IHostUIService.class, new DefaultUIImpl());
        VesselServiceRegistry.registerService(IHostSettingsService.class, new HostSettingsTTImpl());
        VesselServiceRegistry.registerService(IHostMonitorService.class, new HostMonitorImpl());
        VesselServiceRegistry.registerService(IHostTrackService.class, new HostTrackImpl());
        // The network service hands downloads and uploads to the task service, so both are set.
        VesselServiceRegistry.registerService(IHostTaskService.class, new HostTaskImpl(application));
        VesselServiceRegistry.registerService(IHostNetworkService.class, new HostNetworkImpl());
        // The same object is passed to WsChannelSdk.init and registered as the web-socket service,
        // so both refer to one instance.
        HostWsChannelImpl webSocket = new HostWsChannelImpl();
        WsChannelSdk.init(application, webSocket);
        VesselServiceRegistry.registerService(IHostWebSocketService.class, webSocket);
        VesselServiceRegistry.registerService(IHostVideoService.class, new DefaultVideoImpl());
        // VesselMonitor gets its own SDKMonitorImpl, which is separate from the HostMonitorImpl
        // registered above as IHostMonitorService.
        VesselMonitor.getInstance().setMonitor(new SDKMonitorImpl());
        RouteAppPlugin.init(new DefaultNativeRouteHandler());
        // The global bridge methods are registered last, after every service, the monitor and the
        // route handler are in place.
        VesselBridgeManager.registerGlobalMethods();
    }
}
