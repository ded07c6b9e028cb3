/*
 * Tests AwebpImageManager.saveAwebpToGif under native graphics, with the Fresco, native memory and
 * animated WebP classes replaced by the Host shadows. start brings up the stub server and Fresco,
 * grants the external-storage write permission, marks storage mounted and sets
 * tt_awebp_native_convert_size_limit. saveAwebpToGif returns 0 and the GIF shows up in Downloads
 * only afterwards. Each test therefore polls the main looper in 25 ms steps, for up to 2400
 * passes, until the file is ready.
 */
package com.ss.android.article.base.image.mutiformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.draberen.start.HostAnimated;
import com.draberen.start.HostFresco;
import com.ss.android.image.TestAnimations;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class, HostAnimated.WebP.class,
        HostAnimated.WebPFrames.class, HostAnimated.WebPLoader.class})
public class AwebpImageManagerTest {

    /** With native transcoding off (limit 0), a cached awebp is saved as the server's animated GIF variant in Downloads once Fresco has written it to disk; an uncached file gives 1. */
    @Test
    public void savesServerGifVariant() throws Exception {
        Activity activity = start(0);
        byte[] gif = TestAnimations.gif(Color.RED, Color.GREEN);
        // The stub server serves this file's bytes. The test writes the expected GIF there first
        // and deletes it in finally.
        File served = stub.server.StubServer.data("image/awebp-test.gif");
        Files.write(served.toPath(), gif);
        try {
            File local = new File(activity.getCacheDir(), "cached.awebp");
            try (FileOutputStream out = new FileOutputStream(local)) {
                // Only a twelve-byte RIFF/WEBP header is written. With limit 0 the saved bytes
                // must match the served GIF, not anything decoded from this file.
                out.write(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P'});
            }
            assertEquals(0, AwebpImageManager.getInstance().saveAwebpToGif(activity, "md5",
                    "https://image.example/large/awebp-test.awebp", local, false, false));
            // The saved name is the md5 hex of this GIF variant URL, not the md5 argument. The
            // transcoding test below uses the argument instead.
            String gifUrl = "https://image.example/awebp-test~tplv-tt-syncrs:640:0.gif";
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    DigestUtils.md5Hex(gifUrl) + ".gif");
            for (int i = 0; i < 2400 && !saved.isFile(); i++) { // 60 s at least
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertArrayEquals(gif, Files.readAllBytes(saved.toPath()));
            // A local file that does not exist gives 1, even though a URL is given.
            assertEquals(1, AwebpImageManager.getInstance().saveAwebpToGif(activity, "md5",
                    "https://image.example/large/x.awebp", new File(activity.getCacheDir(), "none"), false, false));
        } finally {
            // Removes the served file so later tests find no leftover.
            served.delete();
        }
    }

    /** With the native limit above the file's size, the awebp is decoded by Fresco and written as a GIF of its frames to Downloads, named by its md5. */
    @Test
    public void transcodesWithinLimit() throws Exception {
        Activity activity = start(4096);
        File local = new File(activity.getCacheDir(), "anim.awebp");
        Files.write(local.toPath(), TestAnimations.webp(Color.RED, Color.GREEN, Color.BLUE));
        assertEquals(0, AwebpImageManager.getInstance().saveAwebpToGif(activity, "anim-md5",
                "https://image.example/large/anim.awebp", local, false, false));
        // On this path the file is named by the md5 argument.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "anim-md5.gif");
        List<BufferedImage> frames = null;
        // The loop waits until three frames decode, not just until the file exists.
        for (int i = 0; i < 2400 && (frames == null || frames.size() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            frames = TestAnimations.gifFrames(saved);
        }
        assertEquals(3, frames.size());
        // The last frame keeps the source animation's width and height.
        assertEquals(TestAnimations.W, frames.get(2).getWidth());
        assertEquals(TestAnimations.H, frames.get(2).getHeight());
    }

    /** An uncached file with no urls gives 1. */
    @Test
    public void uncachedWithoutUrlsGivesOne() {
        // None of start's setup is used here. A bare activity is enough to get the result 1.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1, AwebpImageManager.getInstance().saveAwebpToGif(activity, "md5", new ArrayList<String>(),
                new File(activity.getCacheDir(), "none"), false, false));
    }

    // Sets nativeLimit as the tt_awebp_native_convert_size_limit setting, and 0 turns native
    // transcoding off. The settings token passed with it is "t" plus the limit, for example t4096.
    private static Activity start(long nativeLimit) throws Exception {
        stub.server.StubServer.start();
        TestAnimations.startFresco();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The write permission and a mounted state let the GIF be written to the public Downloads
        // folder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsManager.updateSettings(new SettingsData(new JSONObject().put("tt_awebp_config",
                new JSONObject().put("tt_awebp_native_convert_size_limit", nativeLimit)), "t" + nativeLimit));
        return activity;
    }
}
