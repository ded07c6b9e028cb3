/* Stand-in for the Flutter engine (not the engine): FlutterNativeView, one engine instance. Its
 * messenger is a DartSide.Messenger (the Dart side is played by DartSide); it owns the plugin
 * registry (io.flutter.app.c_2). */
package io.flutter.view;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartSide;

import java.nio.ByteBuffer;

public class c_2 implements BinaryMessenger {
    private final Context context;
    private final DartSide.Messenger messenger;
    private final io.flutter.app.c_2 pluginRegistry;
    private FlutterView flutterView;
    private String dillPath;
    private d_2 runArguments;
    private boolean destroyed;

    public c_2(Context context) {
        this(context, false);
    }

    public c_2(Context context, boolean isBackgroundView) {
        this.context = context;
        this.messenger = new DartSide.Messenger(context.getClass().getSimpleName());
        this.pluginRegistry = new io.flutter.app.c_2(this, context);
    }

    /** Sets the kernel (dill) file the next run loads; looked up by name "a" reflectively. */
    public void a(String dynamicDillPath) {
        this.dillPath = dynamicDillPath;
    }

    public String getDillPath() {
        return dillPath;
    }

    public void attachViewAndActivity(FlutterView view, Activity activity) {
        this.flutterView = view;
        pluginRegistry.attach(view, activity);
    }

    public void detach() {
        pluginRegistry.detach();
        flutterView = null;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        pluginRegistry.destroy();
        messenger.dispose();
        flutterView = null;
    }

    public boolean isAttached() {
        // True until destroy runs; Flutter's FlutterNativeView asks the native engine whether it
        // is attached.
        return !destroyed;
    }

    public boolean isApplicationRunning() {
        return runArguments != null;
    }

    public void runFromBundle(d_2 args) {
        if (args == null || args.a == null) {
            throw new IllegalArgumentException("an app bundle path is required");
        }
        if (runArguments != null) {
            throw new IllegalStateException("This Flutter engine instance is already running an application");
        }
        // Only records the arguments and runs nothing; Flutter's version starts the Dart
        // entrypoint from the bundle.
        runArguments = args;
    }

    public d_2 getRunArguments() {
        return runArguments;
    }

    public io.flutter.app.c_2 getPluginRegistry() {
        return pluginRegistry;
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    public DartSide.Messenger getMessenger() {
        return messenger;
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
}
