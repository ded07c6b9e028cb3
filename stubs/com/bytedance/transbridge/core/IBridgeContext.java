/*
 * Stand-in for the transbridge SDK's IBridgeContext: one bridge call's view, its reply and events.
 */
package com.bytedance.transbridge.core;

import android.view.View;

import com.google.gson.JsonElement;

public interface IBridgeContext {

    int getType();

    void callback(IBridgeResult result);

    View getView();

    void sendEvent(String event, JsonElement data);
}
