/* Stand-in for the Flutter engine (not the engine): sends byte messages to the Dart side by
 * channel name and takes the handlers for messages from it. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** null means no handler answered (notImplemented). */
        void reply(ByteBuffer reply);
    }
}
