/*
 * Connects a Flutter view to the bridge. delegate creates a method channel for the view and
 * installs a handler that forwards incoming calls to HybridCall. It also registers a
 * FlutterBridgeHost in the static BridgeHost registry, so later sendEvent calls keyed by that view
 * find the host. Methods and hooks go to the process-wide Bridges singleton, so a method
 * registered once can be reached from every delegated view's channel.
 */
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.app.Activity;
import android.view.View;

import com.bytedance.fluttermk.FlutterAdapter;
import com.bytedance.fluttermk.MethodChannelMk;
import com.bytedance.transbridge.BaseFlutterBridge;
import com.bytedance.transbridge.core.AbsBridgetMethodCallHandler;
import com.bytedance.transbridge.core.IBridgeHost;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.Bridges;
import com.bytedance.transbridgefluimpl.hooks.IBridgeHook;
import com.bytedance.transbridgefluimpl.host.BridgeHost;
import com.google.gson.JsonElement;

@SuppressWarnings("all")
public class FlutterBridgeImpl extends BaseFlutterBridge {

    public FlutterBridgeImpl(FlutterAdapter adapter) {
        super(adapter);
    }

    private MethodChannelMk bindChannel(View host) {
        MethodChannelMk channel = createMethodChannel(host);
        // Each channel gets its own HybridCall, and the handler is given the host view so replies
        // and events can be tied back to it.
        channel.setMethodCallHandler(new AbsBridgetMethodCallHandler.DefaultMethodCallHandler(host, new HybridCall()));
        return channel;
    }

    @Override
    public void delegate(Activity activity, View host) {
        MethodChannelMk channel = bindChannel(host);
        // sendEvent looks the host up by view, so delegate must have been called for that view
        // first.
        BridgeHost.add(new FlutterBridgeHost(activity, host, channel));

    }

    @Override
    public void sendEvent(View view, String eventName, JsonElement json) {
        BridgeHost.get(view).sendEvent(eventName, json);
    }

    @Override
    public <T> void sendEvent(View view, String eventName, Object obj, IBridgeHost.EventCodec<T> codec) {
        BridgeHost.get(view).sendEvent(eventName, obj, codec);
    }

    @Override
    public void addMethod(String methodName, IBridgeMethod method) {
        // HybridCall dispatches incoming calls by this same name through the singleton.
        Bridges.getInstance().register(methodName, method);
    }

    @Override
    public void removeMethod(String methodName) {
        Bridges.getInstance().unregister(methodName);
    }

    @Override
    public void addHook(String methodName, IBridgeHook hook) {
        Bridges.getInstance().registerHooks(methodName, hook);
    }

    @Override
    public void removeHook(String methodName) {
        Bridges.getInstance().unregisterHooks(methodName);
    }
}
