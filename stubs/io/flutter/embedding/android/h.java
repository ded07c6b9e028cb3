/* Stand-in for the Flutter engine (not the engine): FlutterSurfaceView (short name android.h), the
 * surface a v2 FlutterView renders into in surface mode (nothing is drawn). */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.RenderSurface;

public class h extends SurfaceView implements RenderSurface {
    private FlutterRenderer renderer;

    public h(Context context, boolean transparent) {
        super(context);
        if (transparent) {
            setZOrderOnTop(true);
        }
    }

    @Override
    public FlutterRenderer getAttachedRenderer() {
        return renderer;
    }

    @Override
    public void attachToRenderer(FlutterRenderer flutterRenderer) {
        if (renderer != null) {
            detachFromRenderer();
        }
        renderer = flutterRenderer;
        renderer.startRenderingToSurface(this);
    }

    @Override
    public void detachFromRenderer() {
        if (renderer != null) {
            renderer.stopRenderingToSurface();
            renderer = null;
        }
    }
}
