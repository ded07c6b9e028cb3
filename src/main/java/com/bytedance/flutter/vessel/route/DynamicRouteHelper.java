/*
 * Turns route URLs into Intents that open one route activity. Only the default-flutter and
 * local-flutter schemes are handled. For local-flutter the host names a kernel app, which must
 * resolve through KernelAppPathGetter to a file that exists. The URL path becomes the route, query
 * parameters are merged into the caller's params, and an optional interceptor can adjust the
 * intent before it is returned. Any other scheme, or any exception, yields null.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DynamicRouteHelper {
    private static final String HOST_SCHEME = "default-flutter";
    private static final String DYNAMIC_SCHEME = "local-flutter";

    private Class<? extends Activity> mRouteActivityClass;
    private IntentInterceptor mIntentInterceptor;
    private KernelAppPathGetter mKernelAppPathGetter;

    public DynamicRouteHelper(@NonNull Class<? extends Activity> routeActivityClass, @Nullable IntentInterceptor intentInterceptor, @NonNull KernelAppPathGetter kernelAppPathGetter) {
        mRouteActivityClass = routeActivityClass;
        mIntentInterceptor = intentInterceptor;
        mKernelAppPathGetter = kernelAppPathGetter;
    }

    public Intent createIntent(Context context, String url, Map<String, Object> params) {
        try {
            Uri uri = Uri.parse(url);
            if (HOST_SCHEME.equals(uri.getScheme()) || DYNAMIC_SCHEME.equals(uri.getScheme())) {
                String viewToken = null;
                String kernelAppPath = null;

                if (DYNAMIC_SCHEME.equals(uri.getScheme())) {
                    viewToken = uri.getHost();

                    kernelAppPath = mKernelAppPathGetter.getKernelAppPath(viewToken);
                    if (TextUtils.isEmpty(kernelAppPath)) {
                        return null;
                    }

                    // No intent is built when the kernel path is empty or its file is not on disk.
                    if (!new File(kernelAppPath).exists()) {
                        return null;
                    }
                }

                // default-flutter URLs carry no view token or kernel path, so those extras are
                // left off below.
                Intent intent = new Intent(context, mRouteActivityClass);

                String route = uri.getPath();
                if (!TextUtils.isEmpty(route)) {
                    intent.putExtra("route", route);
                }

                if (!TextUtils.isEmpty(viewToken)) {
                    intent.putExtra("viewToken", viewToken);
                }

                if (!TextUtils.isEmpty(kernelAppPath)) {
                    intent.putExtra("package_dill_path", kernelAppPath);
                }

                HashMap<String, Object> routeParams = createParams(uri, params);
                // The params extra is added only when the caller's map or the query string
                // supplied something.
                if (routeParams != null) {
                    intent.putExtra("params", routeParams);
                }

                if (mIntentInterceptor != null) {
                    // The interceptor receives the finished intent and may change it in place;
                    // nothing it returns is used.
                    mIntentInterceptor.interceptIntent(intent, context, viewToken, route, routeParams);
                }

                return intent;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the caller's map so the intent extra does not alias it. Query values are strings and
     * override caller entries with the same key, e.g. {id=1} with ?id=2&tab=a gives id "2" and tab
     * "a". The result is null only when the caller's map is null and the URL has no query.
     */
    private HashMap<String, Object> createParams(@NonNull Uri uri, @Nullable Map<String, Object> paramss) {
        HashMap<String, Object> params = null;
        if (paramss != null) {
            params = new HashMap<>(paramss);
        }

        for (String paramsName : uri.getQueryParameterNames()) {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put(paramsName, uri.getQueryParameter(paramsName));
        }

        return params;
    }

    /**
     * Maps a view token to a local kernel file path; a null or empty result makes createIntent
     * return null.
     */
    public interface KernelAppPathGetter {
        String getKernelAppPath(String appName);
    }

    /**
     * Receives the built intent along with the parsed token, route and merged params, so callers
     * can add flags or extras.
     */
    public interface IntentInterceptor {
        void interceptIntent(@NonNull Intent intent, @NonNull Context context, @Nullable String viewToken, @Nullable String route, @Nullable Map<String, Object> params);
    }
}
