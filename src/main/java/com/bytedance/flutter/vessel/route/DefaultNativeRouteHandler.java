package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.vessel.utils.log.VesselLog;

import java.io.Serializable;
import java.util.Map;

/**
 * Opens what Dart asks for on tt_route_app openNativeRoute: "default-flutter://" and
 * "local-flutter://<kernel app>/route" URLs open a FlutterRouteActivity on that route (the kernel
 * app's dill from Dynamicart); any other URL goes to the app that handles it (ACTION_VIEW), with
 * the extras as intent extras. The intent started last is kept for lookup.
 */
public class DefaultNativeRouteHandler implements INativeRouteHandler {

    private final DynamicRouteHelper mRouteHelper = new DynamicRouteHelper(FlutterRouteActivity.class, null,
            new DynamicRouteHelper.KernelAppPathGetter() {
                @Override
                public String getKernelAppPath(String appName) {
                    return Dynamicart.getKernelAppPath(appName);
                }
            });
    private volatile Intent mLastIntent;

    public Intent getLastIntent() {
        return mLastIntent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleNativeRoute(Activity activity, String openUrl, Map extras) {
        if (activity == null || TextUtils.isEmpty(openUrl)) {
            return;
        }
        Intent intent = mRouteHelper.createIntent(activity, openUrl, extras);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
            if (extras != null) {
                for (Object entry : extras.entrySet()) {
                    Map.Entry<Object, Object> e = (Map.Entry<Object, Object>) entry;
                    if (e.getKey() != null && e.getValue() instanceof Serializable) {
                        intent.putExtra(String.valueOf(e.getKey()), (Serializable) e.getValue());
                    }
                }
            }
        }
        mLastIntent = intent;
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VesselLog.e("Route", "nothing opens " + openUrl);
        }
    }
}
