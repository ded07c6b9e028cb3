/* Stand-in for the wschannel SDK (frontier long-connection channel): a channel's connection state. */
package com.bytedance.common.wschannel.event;

public enum ConnectionState {
    CONNECTING, CONNECTED, CONNECT_FAILED, CONNECT_CLOSED
}
