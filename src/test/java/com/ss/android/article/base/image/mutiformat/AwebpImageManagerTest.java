package com.ss.android.article.base.image.mutiformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.bytedance.common.utility.DigestUtils;
import com.draberen.start.HostFresco;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ss.android.article.base.image.encoder.AnimatedGifEncoder;
import com.ss.android.init.tasks.BDFrescoInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class})
public class AwebpImageManagerTest {

    /** With native transcoding off (limit 0), a cached awebp is saved as the server's animated GIF variant in Downloads once Fresco has written it to disk; an uncached file gives 1. */
    @Test
    public void savesServerGifVariant() throws Exception {
        stub.server.StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplicationInfo().nativeLibraryDir = activity.getApplicationInfo().dataDir + "/lib";
        if (!Fresco.hasBeenInitialized()) {
            new BDFrescoInitTask().run();
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setSize(4, 4);
        encoder.setRepeat(0);
        encoder.start(gif);
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int color : new int[]{Color.RED, Color.GREEN}) {
            frame.eraseColor(color);
            encoder.addFrame(frame, 100);
        }
        encoder.finish();
        File served = stub.server.StubServer.data("image/awebp-test.gif");
        Files.write(served.toPath(), gif.toByteArray());
        try {
            File local = new File(activity.getCacheDir(), "cached.awebp");
            try (FileOutputStream out = new FileOutputStream(local)) {
                out.write(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P'});
            }
            assertEquals(0, AwebpImageManager.getInstance().saveAwebpToGif(activity, "md5",
                    "https://image.example/large/awebp-test.awebp", local, false, false));
            String gifUrl = "https://image.example/awebp-test~tplv-tt-syncrs:640:0.gif";
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    DigestUtils.md5Hex(gifUrl) + ".gif");
            for (int i = 0; i < 200 && !saved.isFile(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertArrayEquals(gif.toByteArray(), Files.readAllBytes(saved.toPath()));
            assertEquals(1, AwebpImageManager.getInstance().saveAwebpToGif(activity, "md5",
                    "https://image.example/large/x.awebp", new File(activity.getCacheDir(), "none"), false, false));
        } finally {
            served.delete();
        }
    }
}
