/* Stand-in for the Flutter engine (not the engine): the v2 renderer of one engine. Nothing is
 * drawn: it tracks the surface it renders to, reports the first frame to its listeners once a
 * surface is attached while Dart runs, numbers the textures plugins create, and hands out a blank
 * bitmap of the surface's size as the "screenshot". */
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements io.flutter.view.h {
    private final List<FlutterUiDisplayListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    private View surface;
    private boolean displaying;
    private boolean dartRunning;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displaying) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    public boolean isDisplayingFlutterUi() {
        return displaying;
    }

    /** The surface view starts receiving frames. */
    public void startRenderingToSurface(View surfaceView) {
        if (surface != null) {
            stopRenderingToSurface();
        }
        surface = surfaceView;
        scheduleFirstFrame();
    }

    public void stopRenderingToSurface() {
        surface = null;
        if (displaying) {
            displaying = false;
            for (FlutterUiDisplayListener l : listeners) {
                l.onFlutterUiNoLongerDisplayed();
            }
        }
    }

    /** Called by the engine once its Dart entrypoint runs. */
    public void onDartRunning() {
        dartRunning = true;
        scheduleFirstFrame();
    }

    private void scheduleFirstFrame() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (surface != null && dartRunning && !displaying) {
                    displaying = true;
                    for (FlutterUiDisplayListener l : listeners) {
                        l.onFlutterUiDisplayed();
                    }
                }
            }
        });
    }

    /** The last frame as a bitmap (blank, the surface's size); null with no surface. */
    public Bitmap getBitmap() {
        if (surface == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, surface.getWidth()), Math.max(1, surface.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Override
    public a_2 createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        return new a_2() {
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
}
