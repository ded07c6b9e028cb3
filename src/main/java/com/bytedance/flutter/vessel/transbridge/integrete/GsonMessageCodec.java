/*
 * Encodes any object as JSON text through GsonUtils and Flutter's UTF-8 StringCodec, and decodes
 * such bytes back into whatever GsonUtils.fromJson yields. A null message or buffer passes through
 * as null. GsonMethodCodec uses it for its JSON-tagged payloads.
 */
package com.bytedance.flutter.vessel.transbridge.integrete;

import com.bytedance.flutter.vessel.utils.GsonUtils;

import io.flutter.plugin.common.StringCodec;

import java.nio.ByteBuffer;

public class GsonMessageCodec {

    public static final GsonMessageCodec INSTANCE = new GsonMessageCodec();

    private GsonMessageCodec() {
    }

    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        return StringCodec.INSTANCE.encodeMessage(GsonUtils.toJson(message));
    }

    public Object decodeMessage(ByteBuffer buf) {
        if (buf == null) {
            return null;
        }
        String jsonStr = StringCodec.INSTANCE.decodeMessage(buf);
        return GsonUtils.fromJson(jsonStr);
    }
}
