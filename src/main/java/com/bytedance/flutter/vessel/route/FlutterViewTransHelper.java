/*
 * Static helpers that send common calls to either FlutterTextureView or FlutterView by runtime
 * type, so callers can hold either as a plain View. FlutterTextureView is tested first. For any
 * other View or null, the getters return null and the actions do nothing.
 */
package com.bytedance.flutter.vessel.route;

import android.view.View;

import io.flutter.view.FlutterTextureView;
import io.flutter.view.FlutterView;
import io.flutter.view.c_2;
import io.flutter.view.d_2;

/**
 * 封装了FlutterView和FlutterTextureView的公共调用
 */
public class FlutterViewTransHelper {
    /**
     * FlutterViewManager creates a FlutterView for Surface and a FlutterTextureView otherwise.
     */
    public enum ViewType {
        Surface, Texture
    }

    /**
     * Returns null for null or for any other kind of view.
     */
    public static c_2 getFlutterNativeView(View flutterView) {
        if (flutterView instanceof FlutterTextureView) {
            return ((FlutterTextureView) flutterView).getFlutterNativeView();
        } else if (flutterView instanceof FlutterView) {
            return ((FlutterView) flutterView).getFlutterNativeView();
        }
        return null;
    }

    /**
     * options are passed through unchanged to the matching view type.
     */
    public static void runFromBundle(View flutterView, d_2 options) {
        if (flutterView instanceof FlutterTextureView) {
            ((FlutterTextureView) flutterView).runFromBundle(options);
        } else if (flutterView instanceof FlutterView) {
            ((FlutterView) flutterView).runFromBundle(options);
        }
    }

    public static void detachActivity(View flutterView) {
        if (flutterView instanceof FlutterTextureView) {
            ((FlutterTextureView) flutterView).detachActivity();
        } else if (flutterView instanceof FlutterView) {
            ((FlutterView) flutterView).detachActivity();
        }
    }

    /**
     * Returns null for other views; destroyFlutterView checks for that before using it.
     */
    public static io.flutter.app.c_2 getPluginRegistry(View flutterView) {
        if (flutterView instanceof FlutterTextureView) {
            return ((FlutterTextureView) flutterView).getPluginRegistry();
        } else if (flutterView instanceof FlutterView) {
            return ((FlutterView) flutterView).getPluginRegistry();
        }
        return null;
    }

    /**
     * Silently does nothing for a view of neither type.
     */
    public static void destroy(View flutterView) {
        if (flutterView instanceof FlutterTextureView) {
            ((FlutterTextureView) flutterView).destroy();
        } else if (flutterView instanceof FlutterView) {
            ((FlutterView) flutterView).destroy();
        }
    }
}
