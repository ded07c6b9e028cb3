/* Stand-in for the wschannel SDK: receives connection events (with {state, url, error}) and
 * messages of every channel. */
package com.bytedance.common.wschannel.app;

import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONObject;

public interface OnMessageReceiveListener {
    void onReceiveConnectEvent(ConnectEvent event, JSONObject info);

    void onReceiveMsg(WsChannelMsg msg);
}
