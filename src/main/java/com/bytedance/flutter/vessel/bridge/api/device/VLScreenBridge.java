/*
 * Reads and sets the keep-screen-on window flag of the Activity that hosts the bridge view, found
 * through the Context of the view's parent. Both methods return an error result when that Context
 * is not an Activity. isEnabled tests the flag bit, so the setter changes the window only when the
 * requested state differs.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Single;

public class VLScreenBridge extends BridgeModule{

    private boolean isEnabled(Activity activity ) {
        // Masks the window's flag set with FLAG_KEEP_SCREEN_ON, so other flags that are set do not
        // affect the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @SubMethod
    public Single<IBridgeResult> setKeepScreenOn(final IBridgeContext context, String method, JsonObject config) {
        Context ctx = ((View) context.getView().getParent()).getContext();
        Activity activity = ctx instanceof Activity ? (Activity)ctx : null;

        if (!(activity instanceof Activity)) {
            return BridgeResult.createSingleErrorBridgeResult("Context is not an Activity");
        }

        // The enable field is read as a boolean and has to be present in config.
        boolean enable = config.get("enable").getAsBoolean();
        if (activity == null) {
            return BridgeResult.createSingleErrorBridgeResult("main activity is released");
        }

        boolean isKeepScreenOn = isEnabled(activity);

        // There are four cases: enable with the flag clear adds it, disable with the flag set
        // clears it, and the two matching cases change nothing, so repeating a call leaves the
        // window as it is and still returns success.
        if (enable && !isKeepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!enable && isKeepScreenOn) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }


    @SubMethod
    public Single<IBridgeResult> isKeepScreenOn(final IBridgeContext context, String method, JsonObject param) {
        Context ctx = ((View) context.getView().getParent()).getContext();
        Activity activity = ctx instanceof Activity ? (Activity)ctx : null;

        if (!(activity instanceof Activity)) {
            return BridgeResult.createSingleErrorBridgeResult("Context is not an Activity");
        }

        if (activity == null) {
            return BridgeResult.createSingleErrorBridgeResult("main activity is released");
        }

        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(isEnabled(activity)));
    }
}
