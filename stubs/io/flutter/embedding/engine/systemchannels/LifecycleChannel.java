/* Stand-in for the Flutter engine (not the engine): "flutter/lifecycle" of a v2 engine; tells the
 * Dart side the app state as text, like the engine: a() inactive, b() resumed, c() paused. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

public class LifecycleChannel {
    public final BasicMessageChannel<String> channel;

    public LifecycleChannel(BinaryMessenger messenger) {
        channel = new BasicMessageChannel<>(messenger, "flutter/lifecycle", StringCodec.INSTANCE);
    }

    /** appIsInactive */
    public void a() {
        channel.send("AppLifecycleState.inactive");
    }

    /** appIsResumed */
    public void b() {
        channel.send("AppLifecycleState.resumed");
    }

    /** appIsPaused */
    public void c() {
        channel.send("AppLifecycleState.paused");
    }
}
