/* Stand-in for the Flutter engine (not the engine): the v2 FlutterView, a FrameLayout whose first
 * child is its render surface (h in surface mode, FlutterTextureView in texture mode). It shows one
 * engine at a time (attachToFlutterEngine / detachFromFlutterEngine) and tells its listeners when
 * Flutter frames start and stop showing. b_2 = RenderMode, c_2 = TransparencyMode. */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.a_2;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.embedding.engine.renderer.RenderSurface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterView extends FrameLayout {

    public enum b_2 {
        surface, texture
    }

    public enum c_2 {
        opaque, transparent
    }

    private final RenderSurface renderSurface;
    private final List<FlutterUiDisplayListener> listeners = new CopyOnWriteArrayList<>();
    private a_2 flutterEngine;
    private boolean displaying;
    private final FlutterUiDisplayListener relay = new FlutterUiDisplayListener() {
        @Override
        public void onFlutterUiDisplayed() {
            displaying = true;
            for (FlutterUiDisplayListener l : listeners) {
                l.onFlutterUiDisplayed();
            }
        }

        @Override
        public void onFlutterUiNoLongerDisplayed() {
            displaying = false;
            for (FlutterUiDisplayListener l : listeners) {
                l.onFlutterUiNoLongerDisplayed();
            }
        }
    };

    public FlutterView(Context context) {
        this(context, b_2.surface, c_2.opaque);
    }

    public FlutterView(Context context, b_2 renderMode, c_2 transparencyMode) {
        super(context);
        if (renderMode == b_2.texture) {
            renderSurface = new FlutterTextureView(context);
        } else {
            renderSurface = new h(context, transparencyMode == c_2.transparent);
        }
        addView((View) renderSurface);
    }

    public void attachToFlutterEngine(a_2 engine) {
        if (engine == flutterEngine) {
            return;
        }
        if (flutterEngine != null) {
            detachFromFlutterEngine();
        }
        flutterEngine = engine;
        engine.getRenderer().addIsDisplayingFlutterUiListener(relay);
        renderSurface.attachToRenderer(engine.getRenderer());
    }

    public void detachFromFlutterEngine() {
        if (flutterEngine == null) {
            return;
        }
        renderSurface.detachFromRenderer();
        flutterEngine.getRenderer().removeIsDisplayingFlutterUiListener(relay);
        flutterEngine = null;
        displaying = false;
    }

    public boolean isAttachedToFlutterEngine() {
        return flutterEngine != null;
    }

    public a_2 getAttachedFlutterEngine() {
        return flutterEngine;
    }

    public boolean hasRenderedFirstFrame() {
        return displaying;
    }

    public void addOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    public void removeOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }
}
