/*
 * Implements Flutter's MethodCodec with two payload formats, chosen per message and marked by a
 * leading tag byte. Plain values such as maps, lists, strings, numbers, booleans and primitive
 * arrays go through StandardMessageCodec after NORMAL_TYPE. Anything else, and every error
 * envelope, is written as JSON text after JSON_TYPE. Decoders read the tag first: NORMAL_TYPE is
 * decoded with the standard codec, and any other tag value is parsed as JSON, which yields Gson
 * elements rather than plain Java values.
 */
package com.bytedance.flutter.vessel.transbridge.integrete;

import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GsonMethodCodec implements MethodCodec {

    /**
     * Tag values written as the first byte of every buffer this codec produces.
     */
    public static final byte NORMAL_TYPE = 0x01;
    public static final byte JSON_TYPE = 0x00;
    public static final GsonMethodCodec INSTANCE = new GsonMethodCodec();

    private GsonMethodCodec() {
    }

    /**
     * Writes the tag into the same stream as the value so the bytes are contiguous. It then copies
     * exactly stream.size() bytes out of the exposed backing array, which may be longer than the
     * data.
     */
    private ByteBuffer convertToStandardCodec(Object object) {
        final MStandardMessageCodec.ExposedByteArrayOutputStream stream = new MStandardMessageCodec.ExposedByteArrayOutputStream();
        stream.write(NORMAL_TYPE);
        new MStandardMessageCodec().writeValue(stream, object);
        final ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.buffer(), 0, stream.size());
        return buffer;
    }

    /**
     * JSON payloads carry the JSON_TYPE tag byte in front, which the decoders skip.
     */
    private ByteBuffer convertToJsonCodec(Object object) {
        // Like convertToStandardCodec, the result is left with its position at the end of the
        // data; the text buffer may come either way, so its length is its position when set.
        final ByteBuffer json = GsonMessageCodec.INSTANCE.encodeMessage(object).duplicate();
        final int length = json.position() > 0 ? json.position() : json.limit();
        json.position(0);
        json.limit(length);
        final ByteBuffer buffer = ByteBuffer.allocateDirect(1 + length);
        buffer.put(JSON_TYPE);
        buffer.put(json);
        return buffer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        // Both formats carry the call as a map with "method" and "args" keys. Example: HashMap
        // arguments take the standard path, while null, a JsonObject or a plain bean take the JSON
        // path.
        Map map = new HashMap();
        map.put("method", methodCall.method);
        map.put("args", methodCall.arguments);
        if (isPrimaryType(methodCall.arguments)) {
            return convertToStandardCodec(map);
        }
        return convertToJsonCodec(map);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        // An empty buffer has no tag byte to read.
        if (!methodCall.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        methodCall.order(ByteOrder.nativeOrder());
        byte type = methodCall.get();
        if (type == NORMAL_TYPE) {
            Map map = (Map) new MStandardMessageCodec().readValueBy(methodCall);
            final Object method = map.get("method");
            final Object args = map.get("args");
            // The method must be a String and the decoded map must use up the whole buffer;
            // trailing bytes are rejected.
            if (method instanceof String && !methodCall.hasRemaining())
                return new MethodCall((String) method, args);
            throw new IllegalArgumentException("Method call corrupted");
        } else {
            // slice() starts right after the tag byte. On this path args stay a JsonElement, so
            // handlers receive Gson types and not maps or lists.
            Object decode = GsonMessageCodec.INSTANCE.decodeMessage(methodCall.slice());
            if (decode instanceof JsonElement) {
                // Gson's getAsJsonObject throws IllegalStateException when the JSON is not an
                // object.
                final JsonObject jsonObject = ((JsonElement) decode).getAsJsonObject();
                final String method = jsonObject.get("method").getAsString();
                final JsonElement args = jsonObject.get("args");
                // An empty method name falls through to the IllegalArgumentException.
                if (method != null && method.length() > 0)
                    return new MethodCall(method, args);
            }
            throw new IllegalArgumentException("Invalid method call: " + decode);
        }
    }

    /**
     * Only the top-level type is checked, so a Map or List is routed to the standard codec
     * whatever it contains.
     */
    private boolean isPrimaryType(Object obj) {
        return obj instanceof int[]
                || obj instanceof byte[]
                || obj instanceof Boolean
                || obj instanceof long[]
                || obj instanceof double[]
                || obj instanceof Map
                || obj instanceof List
                || obj instanceof String
                || obj instanceof Number;
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        if (isPrimaryType(result)) {
            return convertToStandardCodec(result);
        }
        // Other results are wrapped in a one-element JSON array, which decodeEnvelope recognises
        // by its size and unwraps.
        JsonArray array = new JsonArray();
        array.add(GsonUtils.toJsonElement(result));
        return convertToJsonCodec(array);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        // Errors always use JSON, as a three-element array of code, message and details; this is
        // the shape decodeEnvelope turns back into a FlutterException.
        JsonArray array = new JsonArray();
        array.add(code);
        array.add(message);
        array.add(GsonUtils.toJsonElement(details));
        return convertToJsonCodec(array);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) throws FlutterException {
        if (!envelope.hasRemaining())
            throw new IllegalArgumentException("Message corrupted");
        byte type = envelope.get();
        if (type == NORMAL_TYPE) {
            // A standard-coded payload is always a success value, since error envelopes are only
            // written as JSON.
            return StandardMessageCodec.INSTANCE.decodeMessage(envelope.slice());
        } else {
            final Object value = GsonMessageCodec.INSTANCE.decodeMessage(envelope.slice());
            if (value instanceof JsonArray) {
                final JsonArray array = (JsonArray) value;
                if (array.size() == 1) return array.get(0);
                // A JSON null message becomes a null message, and the details stay a JsonElement.
                if (array.size() == 3)
                    throw new FlutterException(array.get(0).getAsString(),
                            array.get(1).isJsonNull() ? null : array.get(1).getAsString(), array.get(2));
            }
        }
        // Reached for any JSON value that is not an array of one or three elements.
        throw new IllegalArgumentException("Invalid envelope: " + envelope.toString());
    }

    /**
     * Makes StandardMessageCodec's protected writeValue and readValue reachable, so a single value
     * can follow or be read after the tag byte.
     */
    public static class MStandardMessageCodec extends StandardMessageCodec {

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            super.writeValue(stream, value);
        }

        public Object readValueBy(ByteBuffer buffer) {
            return super.readValue(buffer);
        }

        /**
         * Exposes the internal array so no copy is needed; only its first size() bytes hold data.
         */
        static final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
            byte[] buffer() {
                return buf;
            }
        }
    }
}
