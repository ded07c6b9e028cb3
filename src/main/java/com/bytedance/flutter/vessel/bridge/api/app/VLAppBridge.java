/*
 * Bridge module with three sub-methods for app information, package checks and opening another
 * app. Each sub-method catches Throwable and turns it into an error result carrying the exception
 * message, so failures come back as results, not exceptions. getAppInfo returns the common app
 * info plus a debugMode flag. checkAppInstalled reports whether a package is installed. openApp
 * needs a host IHostRouteService and hands it a schema or a package name.
 */
package com.bytedance.flutter.vessel.bridge.api.app;

import android.text.TextUtils;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostRouteService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.flutter.vessel.utils.Utils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

/**
 * App相关信息
 */
public class VLAppBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> getAppInfo(IBridgeContext context, String method, JsonObject params) {
        try {
            // Converted into a JsonObject so that debugMode can be added next to the app info's
            // own fields.
            JsonElement appInfoElement = GsonUtils.toJsonElement(VesselEnvironment.getCommonAppInfo());
            JsonObject appInfoObject = GsonUtils.fromJson(appInfoElement, JsonObject.class);
            appInfoObject.addProperty("debugMode", VesselEnvironment.isApkDebuggable());
            return BridgeResult.createSingleSuccessBridgeResult(appInfoObject);
        } catch (Throwable throwable) {
            return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
        }
    }

    @SubMethod
    public Single<IBridgeResult> checkAppInstalled(IBridgeContext context, String method, JsonObject params) {
        try {
            String pkgName;
            // A missing pkgName key makes params.get return null and throws here, so the caller
            // gets the exception message; the check below only catches an empty string.
            pkgName = params.get("pkgName").getAsString();


            if (TextUtils.isEmpty(pkgName)) {
                return BridgeResult.createSingleErrorBridgeResult("参数异常");
            }

            boolean installed = Utils.isAppInstalled(VesselManager.getInstance().getContext(), pkgName);
            JsonObject resultObject = new JsonObject();
            resultObject.addProperty("installed", installed);
            return BridgeResult.createSingleSuccessBridgeResult(resultObject);
        } catch (Throwable throwable) {
            return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
        }
    }

    @SubMethod
    public Single<IBridgeResult> openApp(IBridgeContext context, String method, JsonObject params) {
        try {
            // Both keys are read up front; a missing or null key is read as null. Only
            // one of the two needs to be non-empty.
            String schema = GsonUtils.isNotNull(params.get("schema")) ? params.get("schema").getAsString() : null;
            String pkgName = GsonUtils.isNotNull(params.get("pkgName")) ? params.get("pkgName").getAsString() : null;

            if (TextUtils.isEmpty(schema) && TextUtils.isEmpty(pkgName)) {
                return BridgeResult.createSingleErrorBridgeResult("参数异常");
            }

            IHostRouteService service = VesselServiceRegistry.getService(IHostRouteService.class);
            if (service == null) {
                return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
            }

            String schemaOrPackage;

            if (TextUtils.isEmpty(schema)) {
                schemaOrPackage = pkgName;
            } else {
                schemaOrPackage = schema;
            }

            // The third argument is always null here.
            boolean isOpened = service.handleSchema(VesselManager.getInstance().getContext(), schemaOrPackage, null);

            JsonObject resultObject = new JsonObject();
            // A false from the host still comes back as a success result, with result set to
            // false.
            resultObject.addProperty("result", isOpened);
            return BridgeResult.createSingleSuccessBridgeResult(resultObject);
        } catch (Throwable throwable) {
            return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
        }
    }
}
