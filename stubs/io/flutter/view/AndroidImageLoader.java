/* Stand-in for the Flutter engine (not the engine): the host image loader hook a FlutterView takes
 * (registerImageLoader). */
package io.flutter.view;

public final class AndroidImageLoader {
    private AndroidImageLoader() {
    }

    public interface a_2 {
        void load(String url, int width, int height, float scale, NativeLoadCallback callback, String key);

        void release(String url);
    }
}
