/* Stand-in for the Flutter engine (not the engine): the "flutter/platform" channel of a v2 engine.
 * The Dart side's platform calls (leave the app, clipboard) go to the handler a PlatformPlugin
 * installs; with none installed they are not implemented. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PlatformChannel {
    public final MethodChannel channel;
    private PlatformMessageHandler handler;

    public PlatformChannel(BinaryMessenger messenger) {
        // This stub uses the standard codec, while the real platform channel uses JSONMethodCodec.
        channel = new MethodChannel(messenger, "flutter/platform");
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                PlatformMessageHandler h = handler;
                if (h == null) {
                    result.notImplemented();
                    return;
                }
                // Only these three methods are handled here, while the real channel also handles
                // calls such as SystemChrome and HapticFeedback.
                if ("SystemNavigator.pop".equals(call.method)) {
                    h.popSystemNavigator();
                    result.success(null);
                } else if ("Clipboard.setData".equals(call.method)) {
                    Object text = call.arguments instanceof Map ? ((Map<?, ?>) call.arguments).get("text") : null;
                    h.setClipboardData(text == null ? null : String.valueOf(text));
                    result.success(null);
                } else if ("Clipboard.getData".equals(call.method)) {
                    CharSequence text = h.getClipboardData();
                    if (text == null) {
                        result.success(null);
                    } else {
                        Map<String, Object> data = new HashMap<>();
                        data.put("text", text.toString());
                        result.success(data);
                    }
                } else {
                    result.notImplemented();
                }
            }
        });
    }

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.handler = handler;
    }

    public PlatformMessageHandler getPlatformMessageHandler() {
        return handler;
    }

    public interface PlatformMessageHandler {
        void popSystemNavigator();

        CharSequence getClipboardData();

        void setClipboardData(String text);
    }
}
