/* Stand-in for the Flutter engine (not the engine): the TextureView a v2 FlutterView renders into
 * in texture mode (nothing is drawn). */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.RenderSurface;

public class FlutterTextureView extends TextureView implements RenderSurface {
    private FlutterRenderer renderer;

    public FlutterTextureView(Context context) {
        super(context);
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
