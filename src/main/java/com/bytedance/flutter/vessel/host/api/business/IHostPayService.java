package com.bytedance.flutter.vessel.host.api.business;

import android.content.Context;

import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Payment for the Dart side; the outcome goes back through the callback.
 */
public interface IHostPayService {
    void pay(Context context, JsonObject params, Calls.RCallBack<Map> callback);
}
