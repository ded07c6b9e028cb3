/*
 * Host hooks that show and hide toasts and loading indicators. Each takes a context and an extra
 * JSON object that is passed through.
 */
package com.bytedance.flutter.vessel.host.api;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * Toasts and loading indicators for the Dart side.
 */
public interface IHostUIService {
    void showToast(Context context, String message, int duration, JsonObject extra);

    void hideToast(Context context, JsonObject extra);

    void showLoading(Context context, JsonObject extra);

    void hideLoading(Context context, JsonObject extra);
}
