package com.ss.android.deviceregister.base;

import android.content.Context;

import org.json.JSONObject;

/** Where device registration reports its own events (register success/failure). */
public interface ILogDepend {
    void onDeviceRegisterEvent(Context context, String category, String tag, String label, long value,
                               long extValue, JSONObject extJson);
}
