/* Stand-in for the wschannel SDK (not the vendor's protocol): each registered channel is one
 * WebSocket (okhttp) to the first of its urls, with the channel's ids and app info as query
 * parameters. A message travels as one JSON text frame {service, method, seqId, logId,
 * payloadType, payloadEncoding, payload (Base64), headers}; incoming frames of the same form become
 * WsChannelMsg. Connection changes and messages go to the listener given to init, on the main
 * thread, with {state, url, error}. */
package com.bytedance.common.wschannel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.event.ConnectionState;
import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class WsChannelSdk {

    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile OnMessageReceiveListener sListener;
    private static volatile OkHttpClient sClient;

    private WsChannelSdk() {
    }

    private static final class Channel {
        final ChannelInfo info;
        final String url;
        volatile WebSocket socket;
        volatile boolean connected;

        Channel(ChannelInfo info, String url) {
            this.info = info;
            this.url = url;
        }
    }

    public static void init(Context context, OnMessageReceiveListener listener) {
        sListener = listener;
    }

    /** Connections are not held back in this stand-in; nothing to release. */
    public static void finishDelay() {
    }

    private static OkHttpClient client() {
        if (sClient == null) {
            synchronized (WsChannelSdk.class) {
                if (sClient == null) {
                    sClient = new OkHttpClient();
                }
            }
        }
        return sClient;
    }

    public static void registerChannel(ChannelInfo info) {
        if (info.urls.isEmpty()) {
            throw new IllegalArgumentException("channel " + info.channelId + " has no url");
        }
        unregisterChannel(info.channelId);
        Uri.Builder uri = Uri.parse(info.urls.get(0)).buildUpon()
                .appendQueryParameter("aid", String.valueOf(info.aid))
                .appendQueryParameter("fpid", String.valueOf(info.fpid))
                .appendQueryParameter("app_key", String.valueOf(info.appKey))
                .appendQueryParameter("version_code", String.valueOf(info.appVersion));
        if (info.deviceId != null) {
            uri.appendQueryParameter("device_id", info.deviceId);
        }
        if (info.installId != null) {
            uri.appendQueryParameter("iid", info.installId);
        }
        for (Map.Entry<String, String> e : info.extras.entrySet()) {
            uri.appendQueryParameter(e.getKey(), e.getValue());
        }
        final Channel channel = new Channel(info, uri.build().toString());
        CHANNELS.put(info.channelId, channel);
        String httpUrl = channel.url.replaceFirst("^ws://", "http://").replaceFirst("^wss://", "https://");
        channel.socket = client().newWebSocket(new Request.Builder().url(httpUrl).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                channel.connected = true;
                connectEvent(channel, ConnectionState.CONNECTED, null);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                WsChannelMsg msg = decode(channel.info.channelId, text);
                if (msg != null) {
                    deliver(msg);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                channel.connected = false;
                CHANNELS.remove(channel.info.channelId, channel);
                connectEvent(channel, ConnectionState.CONNECT_CLOSED, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                channel.connected = false;
                CHANNELS.remove(channel.info.channelId, channel);
                connectEvent(channel, ConnectionState.CONNECT_FAILED, String.valueOf(t.getMessage()));
            }
        });
        connectEvent(channel, ConnectionState.CONNECTING, null);
    }

    public static boolean isWsConnected(int channelId) {
        Channel channel = CHANNELS.get(channelId);
        return channel != null && channel.connected;
    }

    public static void unregisterChannel(int channelId) {
        Channel channel = CHANNELS.remove(channelId);
        if (channel != null && channel.socket != null) {
            channel.socket.close(1000, "unregistered");
        }
    }

    public static void sendPayload(WsChannelMsg msg) {
        Channel channel = CHANNELS.get(msg.getChannelId());
        if (channel == null || !channel.connected) {
            throw new IllegalStateException("channel " + msg.getChannelId() + " is not connected");
        }
        if (!channel.socket.send(encode(msg).toString())) {
            throw new IllegalStateException("channel " + msg.getChannelId() + " is closing");
        }
    }

    static JSONObject encode(WsChannelMsg msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("service", msg.getService());
            json.put("method", msg.getMethod());
            json.put("seqId", msg.getSeqId());
            json.put("logId", msg.getLogId());
            json.put("payloadType", msg.getPayloadType());
            json.put("payloadEncoding", msg.getPayloadEncoding());
            json.put("payload", Base64.encodeToString(msg.getPayload(), Base64.NO_WRAP));
            JSONObject headers = new JSONObject();
            for (WsChannelMsg.MsgHeader header : msg.getMsgHeaders()) {
                headers.put(header.getKey(), header.getValue());
            }
            json.put("headers", headers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static WsChannelMsg decode(int channelId, String text) {
        try {
            JSONObject json = new JSONObject(text);
            WsChannelMsg.Builder builder = WsChannelMsg.Builder.create(channelId)
                    .setService(json.optInt("service"))
                    .setMethod(json.optInt("method"))
                    .setSeqId(json.optLong("seqId"))
                    .setLogId(json.optLong("logId"))
                    .setPayloadType(json.optString("payloadType"))
                    .setPayloadEncoding(json.optString("payloadEncoding"))
                    .setPayload(Base64.decode(json.optString("payload"), Base64.DEFAULT));
            JSONObject headers = json.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String key = it.next();
                    builder.addMsgHeader(key, headers.optString(key));
                }
            }
            return builder.build();
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void connectEvent(final Channel channel, final ConnectionState state, final String error) {
        final OnMessageReceiveListener listener = sListener;
        if (listener == null) {
            return;
        }
        final JSONObject info = new JSONObject();
        try {
            info.put("state", state.ordinal());
            info.put("url", channel.url);
            if (error != null) {
                info.put("error", error);
            }
        } catch (JSONException e) {
            // plain values
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveConnectEvent(new ConnectEvent(channel.info.channelId, state), info);
            }
        });
    }

    private static void deliver(final WsChannelMsg msg) {
        final OnMessageReceiveListener listener = sListener;
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveMsg(msg);
            }
        });
    }
}
