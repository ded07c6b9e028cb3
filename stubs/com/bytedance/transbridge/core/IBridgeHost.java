/*
 * Stand-in for the transbridge SDK's IBridgeHost: the page (activity + view) a bridge lives in,
 * able to send events to its side of the bridge.
 */
package com.bytedance.transbridge.core;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonElement;

public interface IBridgeHost {

    /** Turns an event payload into what the channel sends. */
    interface EventCodec<T> {
        T codec(Object obj);
    }

    Activity getHostActivity();

    View getView();

    <T> void sendEvent(String event, Object data, EventCodec<T> codec);

    void sendEvent(String event, JsonElement data);
}
