package com.bytedance.flutter.vessel.host.api.business;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * The signed-in user for the Dart side.
 */
public interface IHostUserService {

    /** What getUserInfo answers; toJsonObj is what the Dart side receives. */
    interface UserInfo {
        JsonObject toJsonObj();
    }

    UserInfo getUserInfo(JsonObject params);

    void login(Context context, JsonObject params);

    void logout(JsonObject params);
}
