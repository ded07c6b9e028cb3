/* Stand-in for the wschannel SDK: a change of one channel's connection state. */
package com.bytedance.common.wschannel.event;

public class ConnectEvent {
    public final int mChannelId;
    public final ConnectionState connectionState;

    public ConnectEvent(int channelId, ConnectionState state) {
        mChannelId = channelId;
        connectionState = state;
    }
}
