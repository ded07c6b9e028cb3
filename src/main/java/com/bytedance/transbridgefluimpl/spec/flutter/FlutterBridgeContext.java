/*
 * Turns a bridge call's outcome into a reply on a Flutter method channel and lets a bridge method
 * reach the view it was called from. The context holds the view weakly and the reply object
 * strongly. callback maps the result code to at most one reply call, and sendEvent goes through
 * the static BridgeHost lookup for that view.
 */
package com.bytedance.transbridgefluimpl.spec.flutter;

import android.view.View;

import com.bytedance.fluttermk.MethodChannelMk;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.host.BridgeHost;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;

@SuppressWarnings("all")
public class FlutterBridgeContext implements IBridgeContext {

    private static final int TYPE_FLUTTER = 3;

    private WeakReference<View> mView;
    private MethodChannelMk.ResultMk mResult;

    public FlutterBridgeContext(View view, MethodChannelMk.ResultMk result) {
        // The weak reference keeps a pending call from holding the view alive, so getView returns
        // null once the view is collected.
        mView = new WeakReference<>(view);
        mResult = result;
    }

    @Override
    public int getType() {
        return TYPE_FLUTTER;
    }

    @Override
    public void callback(IBridgeResult result) {
        // Code 0 replies with error, with the string "0" as the error code; 1 replies with
        // success; -2 replies with notImplemented; any other code sends no reply at all.
        switch(result.code()) {
            case 0:
                mResult.error(String.valueOf(result.code()), result.message(), null);
                break;
            case 1:
                // The result is sent as JSON when its type set includes JSON, and otherwise as a
                // map.
                if (result.type().contains(IBridgeResult.ResultType.JSON)) {
                    mResult.success(result.toJson());
                } else {
                    mResult.success(result.toMap());
                }
                break;
            case -2:
                mResult.notImplemented();
                break;
            default:
                break;
        }
    }

    @Override
    public View getView() {
        return mView.get();
    }

    @Override
    public void sendEvent(String event, JsonElement data) {
        BridgeHost.sendEvent(getView(), event, data);
    }
}
