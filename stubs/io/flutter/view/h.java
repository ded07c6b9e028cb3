/* Stand-in for the Flutter engine (not the engine): TextureRegistry; textures are numbered, and
 * each entry makes its SurfaceTexture on first use. */
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface h {
    a_2 createSurfaceTexture();

    /** SurfaceTextureEntry: a() the SurfaceTexture, b() the id, c() release. */
    interface a_2 {
        SurfaceTexture a();

        long b();

        void c();
    }
}
