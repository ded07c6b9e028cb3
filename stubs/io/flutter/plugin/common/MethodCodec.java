/* Stand-in for the Flutter engine (not the engine): turns method calls and reply envelopes to bytes
 * and back. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** The success value, or throws FlutterException for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
