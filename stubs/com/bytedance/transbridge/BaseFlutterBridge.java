/*
 * Stand-in for the transbridge SDK's BaseFlutterBridge: a bridge bound to Flutter views through a
 * FlutterAdapter, which makes one method channel per view.
 */
package com.bytedance.transbridge;

import android.app.Activity;
import android.view.View;

import com.bytedance.fluttermk.FlutterAdapter;
import com.bytedance.fluttermk.MethodChannelMk;
import com.bytedance.transbridge.core.IBridgeHost;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.hooks.IBridgeHook;
import com.google.gson.JsonElement;

public abstract class BaseFlutterBridge {

    public static final String CHANNEL_NAME = "flutter/bridge";

    private final FlutterAdapter mAdapter;

    protected BaseFlutterBridge(FlutterAdapter adapter) {
        mAdapter = adapter;
    }

    public FlutterAdapter getAdapter() {
        return mAdapter;
    }

    protected MethodChannelMk createMethodChannel(View host) {
        return mAdapter.createMethodChannel(CHANNEL_NAME, host);
    }

    public abstract void delegate(Activity activity, View host);

    public abstract void sendEvent(View view, String eventName, JsonElement json);

    public abstract <T> void sendEvent(View view, String eventName, Object obj, IBridgeHost.EventCodec<T> codec);

    public abstract void addMethod(String methodName, IBridgeMethod method);

    public abstract void removeMethod(String methodName);

    public abstract void addHook(String methodName, IBridgeHook hook);

    public abstract void removeHook(String methodName);
}
