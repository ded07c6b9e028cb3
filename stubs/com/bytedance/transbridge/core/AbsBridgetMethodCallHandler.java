/*
 * Stand-in for the transbridge SDK's channel handler: turns a channel call (method name and
 * arguments as a Gson tree, a map or nothing) into an IBridgeCall with a JsonObject of params.
 */
package com.bytedance.transbridge.core;

import android.view.View;

import com.bytedance.fluttermk.MethodCallMk;
import com.bytedance.fluttermk.MethodChannelMk;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;

public abstract class AbsBridgetMethodCallHandler implements MethodChannelMk.MethodCallHandlerMk {

    private static final Gson GSON = new Gson();

    protected final WeakReference<View> mView;
    protected final IBridgeCall mCall;

    protected AbsBridgetMethodCallHandler(View view, IBridgeCall call) {
        mView = new WeakReference<>(view);
        mCall = call;
    }

    /** Arguments as a JSON object; none gives an empty object, a non-object gives {"value": it}. */
    public static JsonObject toParams(Object arguments) {
        JsonElement element;
        if (arguments == null) {
            return new JsonObject();
        } else if (arguments instanceof JsonElement) {
            element = (JsonElement) arguments;
        } else if (arguments instanceof org.json.JSONObject || arguments instanceof org.json.JSONArray) {
            element = JsonParser.parseString(arguments.toString());
        } else {
            element = GSON.toJsonTree(arguments);
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject wrapped = new JsonObject();
        if (!element.isJsonNull()) {
            wrapped.add("value", element);
        }
        return wrapped;
    }

    public static class DefaultMethodCallHandler extends AbsBridgetMethodCallHandler {

        public DefaultMethodCallHandler(View view, IBridgeCall call) {
            super(view, call);
        }

        @Override
        public void onMethodCall(MethodCallMk call, MethodChannelMk.ResultMk result) {
            mCall.call(call.name(), toParams(call.arguments()), mView.get(), result);
        }
    }
}
