/* Stand-in for the Flutter engine (not the engine): short name of BasicMessageChannel; a(T) sends. */
package io.flutter.plugin.a;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public class b_2<T> extends BasicMessageChannel<T> {
    public b_2(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        super(messenger, name, codec);
    }

    public void a(T message) {
        send(message);
    }
}
