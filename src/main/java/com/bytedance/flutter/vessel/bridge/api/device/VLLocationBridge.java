/*
 * Answers a Dart location request from cached fixes only, with no new location request. It checks
 * for the vessel context and a permission, scans the enabled providers for the newest fix, and
 * returns its coordinates, accuracy, provider and time as JSON.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonObject;

import io.reactivex.Single;

/**
 * The device's last known location, newest over all providers. Without a location permission, or
 * with no fix yet, the call answers an error.
 */
public class VLLocationBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> getLocation(IBridgeContext context, String method, JsonObject params) {
        Context appContext = VesselManager.getInstance().getContext();
        // The context comes from VesselManager; until it is set, the call answers an error instead
        // of throwing.
        if (appContext == null) {
            return BridgeResult.createSingleErrorBridgeResult("vessel is not initialised");
        }
        // Either fine or coarse permission is enough; the call is refused only when both are
        // missing.
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BridgeResult.createSingleErrorBridgeResult("no location permission");
        }
        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists enabled providers only, and their fixes are compared by
            // getTime, so a network fix at 1000 loses to a GPS fix at 1200.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A permission revoked between the check and the read ends up here and gets the same
            // answer as a missing permission.
            return BridgeResult.createSingleErrorBridgeResult("no location permission");
        }
        if (best == null) {
            return BridgeResult.createSingleErrorBridgeResult("location unknown");
        }
        JsonObject result = new JsonObject();
        result.addProperty("latitude", best.getLatitude());
        result.addProperty("longitude", best.getLongitude());
        result.addProperty("accuracy", best.getAccuracy());
        result.addProperty("provider", best.getProvider());
        // This is the fix's own time in epoch milliseconds, not the time of this call.
        result.addProperty("timestamp", best.getTime());
        return BridgeResult.createSingleSuccessBridgeResult(result);
    }
}
