/* Stand-in for the Flutter engine (not the engine): "flutter/navigation" of a v2 engine. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
    public final MethodChannel channel;

    public NavigationChannel(BinaryMessenger messenger) {
        // This stub uses the standard codec, while the real Flutter navigation channel uses
        // JSONMethodCodec.
        channel = new MethodChannel(messenger, "flutter/navigation");
    }

    public void setInitialRoute(String route) {
        channel.invokeMethod("setInitialRoute", route);
    }

    public void pushRoute(String route) {
        channel.invokeMethod("pushRoute", route);
    }

    public void popRoute() {
        channel.invokeMethod("popRoute", null);
    }
}
