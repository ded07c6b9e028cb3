/* Stand-in for the Flutter engine (not the engine): short name of EventChannel. */
package io.flutter.plugin.a;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCodec;

public class d_2 extends EventChannel {
    public d_2(BinaryMessenger messenger, String name) {
        super(messenger, name);
    }

    public d_2(BinaryMessenger messenger, String name, MethodCodec codec) {
        super(messenger, name, codec);
    }

    /** setStreamHandler. */
    public void a(StreamHandler handler) {
        setStreamHandler(handler);
    }
}
