package com.bytedance.flutter.vessel.host.api.network;

import android.view.View;

import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * HTTP for the Dart side: requests answer through the callback; downloads and uploads return a
 * task id at once and report progress as events to the calling view.
 */
public interface IHostNetworkService {
    void postMultiPart(View flutterView, JsonObject args, Calls.RCallBack<Map> callBack);

    void request(View flutterView, JsonObject args, Calls.RCallBack<Map> callBack);

    int doDownloadFile(View flutterView, JsonObject args);

    long doUploadFile(View flutterView, JsonObject args);
}
