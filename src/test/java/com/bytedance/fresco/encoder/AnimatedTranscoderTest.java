package com.bytedance.fresco.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.draberen.start.HostFresco;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ss.android.init.tasks.BDFrescoInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class})
public class AnimatedTranscoderTest {

    /** A still image is fetched through Fresco and its cached bytes copied to the target; an existing target is refused (ERROR_SAVE_FILE). */
    @Test
    public void savesFetchedImage() throws Exception {
        stub.server.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        if (!Fresco.hasBeenInitialized()) {
            new BDFrescoInitTask().run();
        }
        File target = new File(app.getCacheDir(), "out.gif");
        final Object[] result = new Object[1];
        AnimatedTranscoder.Callback callback = new AnimatedTranscoder.Callback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, Throwable t) {
                result[0] = code;
            }
        };
        AnimatedTranscoder.animatedToGif(app, Uri.parse("https://image.example/sample.png"), target, callback);
        for (int i = 0; i < 200 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("ok", result[0]);
        assertArrayEquals(Files.readAllBytes(stub.server.StubServer.data("image/sample.png").toPath()), Files.readAllBytes(target.toPath()));

        AnimatedTranscoder.animatedToGif(app, Uri.parse("https://image.example/sample.png"), target, callback);
        assertEquals(AnimatedTranscoder.ERROR_SAVE_FILE, result[0]);
    }
}
