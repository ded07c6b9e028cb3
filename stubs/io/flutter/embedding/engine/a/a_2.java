/* Stand-in for the Flutter engine (not the engine): DartExecutor (short name a.a_2) of one v2
 * engine. It is the engine's messenger (a DartSide.Messenger: the Dart side is played by DartSide)
 * and runs the Dart entrypoint once (a(a_3)). */
package io.flutter.embedding.engine.a;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartSide;

import java.nio.ByteBuffer;

public class a_2 implements BinaryMessenger {
    private final DartSide.Messenger messenger;
    private a_3 entrypoint;
    private Runnable onRun;

    public a_2(DartSide.Messenger messenger) {
        this.messenger = messenger;
    }

    /** Called once Dart runs (the engine tells its renderer). */
    public void setOnRun(Runnable onRun) {
        this.onRun = onRun;
    }

    /** executeDartEntrypoint; a second run is refused, as the engine does. */
    public void a(a_3 dartEntrypoint) {
        if (entrypoint != null) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.");
            return;
        }
        if (dartEntrypoint == null || dartEntrypoint.a == null) {
            throw new IllegalArgumentException("an app bundle path is required");
        }
        entrypoint = dartEntrypoint;
        if (onRun != null) {
            onRun.run();
        }
    }

    /** isExecutingDart */
    public boolean c() {
        return entrypoint != null;
    }

    public a_3 getEntrypoint() {
        return entrypoint;
    }

    public DartSide.Messenger getMessenger() {
        return messenger;
    }

    public void dispose() {
        messenger.dispose();
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        messenger.send(channel, message);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        messenger.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        messenger.setMessageHandler(channel, handler);
    }

    /** DartEntrypoint: a = bundle path, b = function name. */
    public static class a_3 {
        public final String a;
        public final String b;

        public a_3(String pathToBundle, String functionName) {
            this.a = pathToBundle;
            this.b = functionName;
        }

        /** createDefault: the app bundle's "main". */
        public static a_3 a() {
            return new a_3(io.flutter.embedding.engine.b.a_2.getInstance().findAppBundlePath(), "main");
        }
    }
}
