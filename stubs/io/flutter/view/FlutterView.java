/* Stand-in for the Flutter engine (not the engine): the v1 FlutterView, a plain View (nothing is
 * drawn). It attaches a FlutterNativeView (c_2, the engine with its messenger and plugin registry),
 * tells the Dart side the app lifecycle on "flutter/lifecycle" like the engine, keeps textures and
 * an optional host image loader, and reports a first frame once a bundle runs and it is laid out. */
package io.flutter.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.View;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterView extends View implements BinaryMessenger, h {

    /** Provider of the activity's FlutterView. */
    public interface b_2 {
        FlutterView getFlutterView();
    }

    /** Called after the first frame. */
    public interface FirstFrameListener {
        void onFirstFrame();
    }

    private final AtomicLong nextTextureId = new AtomicLong();
    private final List<FirstFrameListener> firstFrameListeners = new ArrayList<>();
    private final BasicMessageChannel<String> lifecycleChannel;
    private c_2 nativeView;
    private AndroidImageLoader.a_2 imageLoader;
    private boolean firstFrameDone;

    public FlutterView(Context context) {
        this(context, null);
    }

    public FlutterView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public FlutterView(Context context, AttributeSet attrs, c_2 nativeView) {
        super(context, attrs);
        this.nativeView = nativeView != null ? nativeView : new c_2(context.getApplicationContext());
        // A context with no Activity gives null here, which is passed on; Flutter's FlutterView
        // throws IllegalArgumentException for such a context.
        this.nativeView.attachViewAndActivity(this, activityOf(context));
        this.lifecycleChannel = new BasicMessageChannel<>(this, "flutter/lifecycle", StringCodec.INSTANCE);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public c_2 getFlutterNativeView() {
        return nativeView;
    }

    public io.flutter.app.c_2 getPluginRegistry() {
        return nativeView == null ? null : nativeView.getPluginRegistry();
    }

    public void runFromBundle(d_2 args) {
        assertAttached();
        nativeView.runFromBundle(args);
        // The first frame is reported from a posted runnable once run is called; in Flutter it is
        // reported when the engine actually renders a frame.
        post(new Runnable() {
            @Override
            public void run() {
                if (!firstFrameDone && nativeView != null) {
                    firstFrameDone = true;
                    onFirstFrame();
                }
            }
        });
    }

    public void onFirstFrame() {
        for (FirstFrameListener listener : new ArrayList<>(firstFrameListeners)) {
            listener.onFirstFrame();
        }
    }

    public void addFirstFrameListener(FirstFrameListener listener) {
        firstFrameListeners.add(listener);
    }

    public void removeFirstFrameListener(FirstFrameListener listener) {
        firstFrameListeners.remove(listener);
    }

    public void onStart() {
        lifecycleChannel.send("AppLifecycleState.inactive");
    }

    public void onPostResume() {
        lifecycleChannel.send("AppLifecycleState.resumed");
    }

    public void onPause() {
        lifecycleChannel.send("AppLifecycleState.inactive");
    }

    public void onStop() {
        lifecycleChannel.send("AppLifecycleState.paused");
    }

    /**
     * Empty here; Flutter's version sends a memory-pressure message to the Dart side on the system
     * channel.
     */
    public void onMemoryPressure() {
    }

    public void popRoute() {
        // MethodChannel without a codec uses StandardMethodCodec, while Flutter's navigation
        // channel encodes with JSONMethodCodec, so these bytes differ from the engine's.
        new io.flutter.plugin.common.MethodChannel(this, "flutter/navigation").invokeMethod("popRoute", null);
    }

    public void pushRoute(String route) {
        new io.flutter.plugin.common.MethodChannel(this, "flutter/navigation").invokeMethod("pushRoute", route);
    }

    public void setInitialRoute(String route) {
        new io.flutter.plugin.common.MethodChannel(this, "flutter/navigation").invokeMethod("setInitialRoute", route);
    }

    /** Detaches the engine from this view and the activity; the engine lives on. */
    public c_2 detach() {
        if (nativeView == null) {
            return null;
        }
        c_2 view = nativeView;
        nativeView.detach();
        nativeView = null;
        return view;
    }

    public void detachActivity() {
        if (nativeView != null) {
            nativeView.getPluginRegistry().detach();
        }
    }

    public void destroy() {
        if (nativeView == null) {
            return;
        }
        nativeView.destroy();
        nativeView = null;
    }

    private void assertAttached() {
        if (nativeView == null || !nativeView.isAttached()) {
            throw new AssertionError("Platform view is not attached");
        }
    }

    public void registerImageLoader(AndroidImageLoader.a_2 loader) {
        this.imageLoader = loader;
    }

    public AndroidImageLoader.a_2 getImageLoader() {
        return imageLoader;
    }

    public String getLookupKeyForAsset(String asset) {
        return FlutterMain.getLookupKeyForAsset(asset);
    }

    public String getLookupKeyForAsset(String asset, String packageName) {
        return FlutterMain.getLookupKeyForAsset(asset, packageName);
    }

    @Override
    public h.a_2 createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        return new h.a_2() {
            private SurfaceTexture texture;
            private boolean released;

            @Override
            public synchronized SurfaceTexture a() {
                if (texture == null && !released) {
                    texture = new SurfaceTexture(0);
                }
                return texture;
            }

            @Override
            public long b() {
                return id;
            }

            @Override
            public synchronized void c() {
                if (!released) {
                    released = true;
                    if (texture != null) {
                        texture.release();
                    }
                }
            }
        };
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        if (nativeView == null) {
            return;
        }
        nativeView.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (nativeView != null) {
            nativeView.setMessageHandler(channel, handler);
        }
    }
}
