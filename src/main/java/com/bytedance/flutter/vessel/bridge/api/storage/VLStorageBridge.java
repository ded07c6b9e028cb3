/*
 * Four bridge calls over one private SharedPreferences file named by PREFS, looked up through
 * VesselManager's context on every call. Each call checks the context first and then the key, and
 * answers an error result instead of throwing. Writes use apply, so they reach memory at once and
 * disk later.
 */
package com.bytedance.flutter.vessel.bridge.api.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

/**
 * Key-value storage for the Dart side, kept in the app's preferences. Values keep their JSON
 * form, so a stored object, number or text comes back as it went in; an absent key gives null.
 */
public class VLStorageBridge extends BridgeModule {

    /**
     * Every call uses this one file; renaming it leaves the earlier stored data in the old file.
     */
    static final String PREFS = "vessel_storage";

    private static SharedPreferences prefs() {
        Context context = VesselManager.getInstance().getContext();
        // Null while VesselManager has no context; each caller turns that into an error.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(JsonObject params) {
        JsonElement key = params.get("key");
        // A number key is read as its text, so 5 and "5" name the same entry; a key that
        // GsonUtils.isNull rejects is treated like an empty one.
        return GsonUtils.isNull(key) ? null : key.getAsString();
    }

    @SubMethod
    public Single<IBridgeResult> setItem(IBridgeContext context, String method, JsonObject params) {
        SharedPreferences prefs = prefs();
        String key = key(params);
        if (prefs == null) {
            return BridgeResult.createSingleErrorBridgeResult("vessel is not initialised");
        }
        if (key == null || key.isEmpty()) {
            return BridgeResult.createSingleErrorBridgeResult("invalid params in [key]");
        }
        // Only a missing field is refused; an explicit JSON null is present and gets stored.
        if (!params.has("value")) {
            return BridgeResult.createSingleErrorBridgeResult("invalid params in [value]");
        }
        // toString stores the element's JSON text, so a string keeps its quotes and the number 5
        // is kept as 5; getItem parses the text back into the same JSON type.
        prefs.edit().putString(key, params.get("value").toString()).apply();
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> getItem(IBridgeContext context, String method, JsonObject params) {
        SharedPreferences prefs = prefs();
        String key = key(params);
        if (prefs == null) {
            return BridgeResult.createSingleErrorBridgeResult("vessel is not initialised");
        }
        if (key == null || key.isEmpty()) {
            return BridgeResult.createSingleErrorBridgeResult("invalid params in [key]");
        }
        // A key that was never set, or was removed, reads as null and answers JSON null.
        String stored = prefs.getString(key, null);
        return BridgeResult.createSingleSuccessBridgeResult(stored == null ? JsonNull.INSTANCE : GsonUtils.fromJson(stored));
    }

    @SubMethod
    public Single<IBridgeResult> removeItem(IBridgeContext context, String method, JsonObject params) {
        SharedPreferences prefs = prefs();
        String key = key(params);
        if (prefs == null) {
            return BridgeResult.createSingleErrorBridgeResult("vessel is not initialised");
        }
        if (key == null || key.isEmpty()) {
            return BridgeResult.createSingleErrorBridgeResult("invalid params in [key]");
        }
        prefs.edit().remove(key).apply();
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> clear(IBridgeContext context, String method, JsonObject params) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return BridgeResult.createSingleErrorBridgeResult("vessel is not initialised");
        }
        // Empties only this module's file; other preference files of the app are untouched.
        prefs.edit().clear().apply();
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }
}
