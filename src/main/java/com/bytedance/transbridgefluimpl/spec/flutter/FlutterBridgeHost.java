/*
 * A BridgeHost for Flutter views that delivers each event to the Dart side by invoking a channel
 * method named after the event, with the payload as its argument.
 */
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.app.Activity;
import android.view.View;

import com.bytedance.fluttermk.MethodChannelMk;
import com.bytedance.transbridge.core.IBridgeHost;
import com.bytedance.transbridgefluimpl.host.BridgeHost;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;

@SuppressWarnings("all")
public class FlutterBridgeHost extends BridgeHost {

    private WeakReference<View> mView;

    private MethodChannelMk mChannel;

    FlutterBridgeHost(Activity activity, View view, MethodChannelMk channel) {
        super(activity, view);
        mChannel = channel;
    }

    @Override
    public <T> void sendEvent(String s, Object o, IBridgeHost.EventCodec<T> eventCodec) {
        // With no channel the event is dropped silently, and the codec is ignored, so the object
        // goes to invokeMethod unchanged.
        if (mChannel != null) {
            // TODO 可以考虑接入 Encode 和 Decode 能力，或者直接剥离 Codec 能力，本身就有类型。
            mChannel.invokeMethod(s, o);
        }
    }

    @Override
    public void sendEvent(String s, JsonElement jsonElement) {
        // Passes the inherited codec field, so JSON events take the same path as the generic
        // overload.
        sendEvent(s, jsonElement, codec);
    }
}
