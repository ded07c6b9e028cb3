/* Stand-in for the Flutter engine (not the engine): told when a v2 view starts and stops showing
 * Flutter frames. */
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
