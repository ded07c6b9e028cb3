/* Stand-in for the Flutter engine (not the engine): the view a v2 FlutterView renders into. */
package io.flutter.embedding.engine.renderer;

public interface RenderSurface {
    FlutterRenderer getAttachedRenderer();

    void attachToRenderer(FlutterRenderer renderer);

    void detachFromRenderer();
}
