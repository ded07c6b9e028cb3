/*
 * Stand-in for the transbridge SDK's IBridgeCall: receives one decoded call from a channel.
 */
package com.bytedance.transbridge.core;

import android.view.View;

import com.bytedance.fluttermk.MethodChannelMk;
import com.google.gson.JsonObject;

public interface IBridgeCall {

    void call(String method, JsonObject params, View view, MethodChannelMk.ResultMk result);

    abstract class BridgeCallStub implements IBridgeCall {
    }
}
