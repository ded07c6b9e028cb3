/*
 * Sets the screen orientation of the Activity that hosts the bridge view from a named mode in the
 * orientation parameter. The Activity is found through the Context of the view's parent. A
 * non-Activity Context or an empty mode gives an error result. Otherwise the mode is mapped to an
 * ActivityInfo constant, and success with JsonNull is returned.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.flutter.vessel.transbridge.BridgeMethod;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLDeviceOrientationBridge extends BridgeMethod {

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public Single<IBridgeResult> call(IBridgeContext context, String method, JsonObject param) {
        // The orientation field is read as a string before any check, so it has to be present in
        // param.
        String orientationParam = param.get("orientation").getAsString();
        Context ctx = ((View) context.getView().getParent()).getContext();
        Activity activity = ctx instanceof Activity ? (Activity)ctx : null;

        // This also covers a null Context, since instanceof is false for null.
        if (!(activity instanceof Activity)) {
            return BridgeResult.createSingleErrorBridgeResult("Context is not an Activity");
        }

        if (TextUtils.isEmpty(orientationParam) || activity == null) {
            return BridgeResult.createSingleErrorBridgeResult("invalid param: orientation is empty or main activity is released");
        }


        // A mode outside the listed names matches no case, leaves the orientation as it was and
        // still falls through to the success result.
        switch (orientationParam) {

            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                break;
            case "reverseLandscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                break;
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                break;
            case "reversePortrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                break;
            // The three Auto modes pick the USER_ constants from API 18, where those constants
            // first exist and honour the user's rotation lock; on older releases they use the
            // SENSOR_ constants, which follow the sensor only.
            case "portraitAuto":
                if (Build.VERSION.SDK_INT >= 18) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                break;
            case "landscapeAuto":
                if (Build.VERSION.SDK_INT >= 18) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;

            case "auto":
                if (Build.VERSION.SDK_INT >= 18) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                break;
        }


        // JsonNull as the payload tells the caller only that the call finished, not which
        // orientation was applied.
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }
}
