/*
 * Builds an Intent that opens a route activity and carries the route, view token, dynamic dill
 * path and a serializable params object as extras under "route", "viewToken", "package_dill_path"
 * and "params". Setters store a value and return the builder so calls can be chained. The target
 * is given at construction as a class or a class name, with build() turning it into a
 * ComponentName. The deprecated path instead takes a class through setClass and the context as an
 * argument to build(Context).
 */
package com.bytedance.flutter.vessel.route;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * 构建对应的Intent
 */
public class FlutterRouteIntentBuilder {
    /**
     * Used only by build() to create the ComponentName; stays null with the no-argument
     * constructor.
     */
    private Context context;
    private String route;
    private String viewToken;
    /**
     * When both a class and a class name are set, build() uses the class.
     */
    private Class<?> activityClass;
    private String activityClassName;
    private String dynamicDillPath;//动态dill路径
    private Serializable params;//序列化对象

    /**
     * Leaves context and target unset, so an instance made this way needs setClass and
     * build(Context).
     */
    @Deprecated
    public FlutterRouteIntentBuilder() {

    }

    public FlutterRouteIntentBuilder(Context context, String activityClassName) {
        this.context = context;
        this.activityClassName = activityClassName;
    }

    public FlutterRouteIntentBuilder(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    public FlutterRouteIntentBuilder setRoute(String route) {
        this.route = route;
        return this;
    }

    public FlutterRouteIntentBuilder setViewToken(String token) {
        this.viewToken = token;
        return this;
    }

    public FlutterRouteIntentBuilder setDynamicDillPath(String dynamicDillPath) {
        this.dynamicDillPath = dynamicDillPath;
        return this;
    }

    public FlutterRouteIntentBuilder setParams(Serializable params) {
        this.params = params;
        return this;
    }

    @Deprecated
    public FlutterRouteIntentBuilder setClass(Class<?> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    @Deprecated
    public Intent build(Context context) {
        // Only activityClass counts here; a class name given to the constructor is ignored and
        // this overload throws.
        if (activityClass == null) {
            throw new IllegalArgumentException("Miss Activity Class");
        }

        Intent intent = new Intent(context, activityClass);

        if (route != null) {
            intent.putExtra("route", route);
        }

        if (viewToken != null) {
            intent.putExtra("viewToken", viewToken);
        }

        if (dynamicDillPath != null) {
            intent.putExtra("package_dill_path", dynamicDillPath);
        }

        if (params != null) {
            intent.putExtra("params", params);
        }

        return intent;
    }

    public Intent build() {
        // A name that is null or "" counts as missing, so new FlutterRouteIntentBuilder(ctx, "")
        // with no class throws here.
        if (activityClass == null && TextUtils.isEmpty(activityClassName)) {
            throw new IllegalArgumentException("Miss Activity Class");
        }

        Intent intent = new Intent();

        if (activityClass != null) {
            intent.setComponent(new ComponentName(context, activityClass));
        } else if (!TextUtils.isEmpty(activityClassName)) {
            intent.setComponent(new ComponentName(context, activityClassName));
        }

        // Each extra is added only when its field is non-null, so a receiver sees an absent key
        // rather than a null value.
        if (route != null) {
            intent.putExtra("route", route);
        }

        if (viewToken != null) {
            intent.putExtra("viewToken", viewToken);
        }

        if (dynamicDillPath != null) {
            intent.putExtra("package_dill_path", dynamicDillPath);
        }
        //App 业务方序列化参数
        if (params != null) {
            // Stored as a Serializable extra, so the receiver reads it back with
            // getSerializableExtra.
            intent.putExtra("params", params);
        }

        return intent;
    }
}
