/*
 * Forwards log calls from the bridge to the host's IHostAlogService at five levels: debug, info,
 * warn, verbose and error. Each public level method passes printInternal an anonymous Callback
 * that chooses the host method to call. printInternal does the shared work: it looks up the
 * service, reads "tag" and "message" from the payload, runs the callback and wraps the outcome in
 * a single-value Single.
 */
package com.bytedance.flutter.vessel.bridge.api.log;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostAlogService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLALogBridge extends BridgeModule {

  @SubMethod
  public Single<IBridgeResult> debug(final IBridgeContext context, final String id, final JsonObject data) {
    return printInternal(data, new Callback() {
      @Override
      public void onCall(IHostAlogService alogService, String tag, String message) {
        alogService.debug(tag, message);
      }
    });
  }

  @SubMethod
  public Single<IBridgeResult> info(final IBridgeContext context, final String id, final JsonObject data) {
    return printInternal(data, new Callback() {
      @Override
      public void onCall(IHostAlogService alogService, String tag, String message) {
        alogService.info(tag, message);
      }
    });
  }

  @SubMethod
  public Single<IBridgeResult> warn(final IBridgeContext context, final String id, final JsonObject data) {
    return printInternal(data, new Callback() {
      @Override
      public void onCall(IHostAlogService alogService, String tag, String message) {
        alogService.warn(tag, message);
      }
    });
  }

  @SubMethod
  public Single<IBridgeResult> verbose(final IBridgeContext context, final String id, final JsonObject data) {
    return printInternal(data, new Callback() {
      @Override
      public void onCall(IHostAlogService alogService, String tag, String message) {
        alogService.verbose(tag, message);
      }
    });
  }

  @SubMethod
  public Single<IBridgeResult> error(final IBridgeContext context, final String id, final JsonObject data) {
    return printInternal(data, new Callback() {
      @Override
      public void onCall(IHostAlogService alogService, String tag, String message) {
        alogService.error(tag, message);
      }
    });
  }

  /**
   * The service is looked up again on every call, so a host service registered after this module
   * was created is still found. With no service, a fixed error message is returned and the
   * callback never runs.
   */
  private Single<IBridgeResult> printInternal(JsonObject data, Callback callback) {
    IHostAlogService alogService = VesselServiceRegistry.getService(IHostAlogService.class);
    if (alogService == null) return BridgeResult.createSingleErrorBridgeResult("接口方法未找到");
    try {
      // A missing "tag" or "message" key makes data.get return null, and a JSON null, object or
      // array value makes getAsString throw. Both failures fall into the catch below, as does any
      // exception the host log service throws.
      callback.onCall(alogService, data.get("tag").getAsString(), data.get("message").getAsString());
    } catch (Throwable throwable) {
      // The error result carries only the throwable's message, not its type or stack trace.
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
    // Success carries JsonNull because the host log methods return nothing to report.
    return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
  }

  /**
   * printInternal hands this the resolved service and the parsed tag and message, so each level
   * method only chooses which host method receives them.
   */
  interface Callback {
    void onCall(IHostAlogService logService, String tag, String message);
  }
}
