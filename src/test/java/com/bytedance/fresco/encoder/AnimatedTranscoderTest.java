package com.bytedance.fresco.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.draberen.start.HostAnimated;
import com.draberen.start.HostFresco;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.ss.android.image.FrescoUtils;
import com.ss.android.image.TestAnimations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class, HostAnimated.Gif.class,
        HostAnimated.GifFrames.class, HostAnimated.WebP.class, HostAnimated.WebPFrames.class, HostAnimated.WebPLoader.class})
public class AnimatedTranscoderTest {

    /**
     * A still image's bytes in the main disk cache are copied to the target; an existing target is
     * refused (ERROR_SAVE_FILE). The copy looks the image up by its bitmap cache key, which Fresco's
     * staging area does not match, so it finds the bytes only once the pipeline's own disk write
     * has ended: the image is downloaded to the disk cache first.
     */
    @Test
    public void savesFetchedImage() throws Exception {
        stub.server.StubServer.start();
        Application app = TestAnimations.startFresco();
        final AtomicReference<Boolean> cached = new AtomicReference<>();
        FrescoUtils.downLoadImage(Uri.parse("https://image.example/sample.png"), new BaseDataSubscriber<Boolean>() {
            @Override
            protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                cached.set(true);
            }

            @Override
            protected void onFailureImpl(DataSource<Boolean> dataSource) {
                cached.set(false);
            }
        });
        for (int i = 0; i < 2400 && cached.get() == null; i++) {
            Thread.sleep(25);
        }
        assertEquals(true, cached.get());
        File target = new File(app.getCacheDir(), "out.gif");
        assertEquals("ok", transcode(app, "https://image.example/sample.png", target));
        assertArrayEquals(Files.readAllBytes(stub.server.StubServer.data("image/sample.png").toPath()), Files.readAllBytes(target.toPath()));
        assertEquals(AnimatedTranscoder.ERROR_SAVE_FILE, transcode(app, "https://image.example/sample.png", target));
    }

    /**
     * An animated WebP becomes a GIF of its frames and size; a GIF just downloaded is copied as it
     * is, or ends in onError(ERROR_SAVE_FILE) when Fresco has not yet written it to its disk cache
     * (see savesFetchedImage); a file that is not an image (text, or text behind a GIF header) ends in
     * onError(ERROR_DOWNLOAD).
     */
    @Test
    public void transcodesAnimationsToGif() throws Exception {
        stub.server.StubServer.start();
        Application app = TestAnimations.startFresco();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        byte[][] files = {TestAnimations.gif(colors), TestAnimations.webp(colors), "text".getBytes(), "GIF89a text".getBytes()};
        for (int i = 0; i < files.length; i++) {
            File served = stub.server.StubServer.data("image/transcode-test" + i);
            Files.write(served.toPath(), files[i]);
            File target = new File(app.getCacheDir(), "out" + i + ".gif");
            try {
                Object result = transcode(app, "https://image.example/transcode-test" + i, target);
                if (i >= 2) {
                    assertEquals(AnimatedTranscoder.ERROR_DOWNLOAD, result);
                    continue;
                }
                if (i == 0 && Integer.valueOf(AnimatedTranscoder.ERROR_SAVE_FILE).equals(result)) {
                    assertFalse(target.exists());
                    continue;
                }
                assertEquals("ok", result);
            } finally {
                served.delete();
            }
            if (i == 0) {
                byte[] copy = Files.readAllBytes(target.toPath());
                assertTrue(Arrays.equals(files[0], copy));
                continue;
            }
            List<BufferedImage> frames = TestAnimations.gifFrames(target);
            assertEquals(3, frames.size());
            for (int f = 0; f < 3; f++) {
                assertEquals(TestAnimations.W, frames.get(f).getWidth());
                assertEquals(TestAnimations.H, frames.get(f).getHeight());
                assertEquals(colors[f] & 0xe0e0e0, frames.get(f).getRGB(2, 2) & 0xe0e0e0);
            }
        }
    }

    /** "ok" or the error code the transcoder's callback gets. */
    private static Object transcode(Application app, String url, File target) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        AnimatedTranscoder.animatedToGif(app, Uri.parse(url), target, new AnimatedTranscoder.Callback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(int code, Throwable t) {
                result.set(code);
            }
        });
        for (int i = 0; i < 2400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result.get();
    }
}
