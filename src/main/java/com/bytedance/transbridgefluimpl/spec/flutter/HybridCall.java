/*
 * Entry point for method calls that arrive from Flutter. Each call is wrapped in a new
 * FlutterBridgeContext that holds the view and the reply object, then dispatched by name through
 * the shared Bridges registry.
 */
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.view.View;

import com.bytedance.fluttermk.MethodChannelMk;
import com.bytedance.transbridge.core.IBridgeCall;
import com.bytedance.transbridgefluimpl.Bridges;
import com.google.gson.JsonObject;

public class HybridCall extends IBridgeCall.BridgeCallStub {

    @Override
    public void call(String method, JsonObject params, View view, MethodChannelMk.ResultMk result) {
        Bridges.getInstance().call(method, params, new FlutterBridgeContext(view, result));
    }
}
