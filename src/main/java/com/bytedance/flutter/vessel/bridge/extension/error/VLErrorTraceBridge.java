/*
 * Handles the showExceptionDialog bridge call. It reads a title and a log text from the JSON
 * parameters, finds the host activity of the calling view, and posts an ErrorInformationDialog to
 * that activity's UI thread. Success is reported once the dialog is queued, before it is shown.
 */
package com.bytedance.flutter.vessel.bridge.extension.error;

import android.app.Activity;

import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.host.BridgeHost;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.bytedance.transbridgefluimpl.util.BridgeJson;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLErrorTraceBridge extends BridgeModule {

  @SubMethod
  public Single<IBridgeResult> showExceptionDialog(
      final IBridgeContext bridgeContext,
      final String method,
      final JsonObject params) {
    final String title = BridgeJson.optString(params, "title", null);
    final String log = BridgeJson.optString(params, "log", null);
    if (title == null || log == null) {
      return BridgeResult.createSingleErrorBridgeResult("object or log is null");
    }

    final Activity activity = BridgeHost.get(bridgeContext.getView()).getHostActivity();
    if (activity == null) {
      return BridgeResult.createSingleErrorBridgeResult("activity is null");
    }
    // The dialog must be built on the main thread. The finishing check runs when the task
    // executes, because the activity may close between posting and running.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (activity != null && !activity.isFinishing()) {
          new ErrorInformationDialog(activity, title, log).show();
        }
      }
    });
    return BridgeResult.createSingleSuccessBridgeResult(null);
  }
}
