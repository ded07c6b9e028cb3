/* Stand-in for the wschannel SDK: one message on a channel (service, method, payload, headers, ids). */
package com.bytedance.common.wschannel.model;

import java.util.ArrayList;
import java.util.List;

public class WsChannelMsg {
    private int channelId;
    private long seqId;
    private long logId;
    private int service;
    private int method;
    private byte[] payload = new byte[0];
    private String payloadType = "";
    private String payloadEncoding = "";
    private final List<MsgHeader> msgHeaders = new ArrayList<>();

    public int getChannelId() {
        return channelId;
    }

    public long getSeqId() {
        return seqId;
    }

    public long getLogId() {
        return logId;
    }

    public int getService() {
        return service;
    }

    public int getMethod() {
        return method;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public String getPayloadEncoding() {
        return payloadEncoding;
    }

    public List<MsgHeader> getMsgHeaders() {
        return msgHeaders;
    }

    public static class MsgHeader {
        private final String key;
        private final String value;

        public MsgHeader(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Builder {
        private final WsChannelMsg msg = new WsChannelMsg();

        private Builder(int channelId) {
            msg.channelId = channelId;
        }

        public static Builder create(int channelId) {
            return new Builder(channelId);
        }

        public Builder setSeqId(long seqId) {
            msg.seqId = seqId;
            return this;
        }

        public Builder setLogId(long logId) {
            msg.logId = logId;
            return this;
        }

        public Builder setService(int service) {
            msg.service = service;
            return this;
        }

        public Builder setMethod(int method) {
            msg.method = method;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            msg.payload = payload == null ? new byte[0] : payload;
            return this;
        }

        public Builder setPayloadType(String type) {
            msg.payloadType = type == null ? "" : type;
            return this;
        }

        public Builder setPayloadEncoding(String encoding) {
            msg.payloadEncoding = encoding == null ? "" : encoding;
            return this;
        }

        public Builder addMsgHeader(String key, String value) {
            msg.msgHeaders.add(new MsgHeader(key, value));
            return this;
        }

        public WsChannelMsg build() {
            return msg;
        }
    }
}
