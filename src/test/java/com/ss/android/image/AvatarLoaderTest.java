/*
 * Checks that AvatarLoader downloads a good URL from StubServer into the BaseImageManager cache,
 * decodes it and shows it in its view. A URL that answers 404 instead reports a null bitmap to the
 * callback, leaves its view empty and writes no cache file.
 */
package com.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {

    /** bindAvatar downloads into the image cache, decodes, rounds and shows; a 404 leaves the placeholder. */
    @Test
    public void bindAvatarDownloadsAndShows() throws Exception {
        StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // The same BaseImageManager instance is later used to find the cached files, so the paths
        // checked are the ones the loader wrote.
        BaseImageManager mgr = BaseImageManager.getInstance(ctx);
        AvatarLoader loader = new AvatarLoader(0, new TaskInfo(), mgr, 64, 4);
        Map<String, Object> loaded = new ConcurrentHashMap<>();
        // ConcurrentHashMap accepts no null values, so a null bitmap is stored as the string
        // "none".
        loader.setCallback((key, info, views, bitmap) -> loaded.put(key, bitmap == null ? "none" : bitmap));
        String good = "https://image.example/sample.png";
        String bad = "https://image.example/missing.png";
        ImageView okView = new ImageView(ctx);
        ImageView badView = new ImageView(ctx);
        loader.bindAvatar(okView, good);
        loader.bindAvatar(badView, bad);
        // The callback's key and the cache file name are both the MD5 hex of the URL.
        String okKey = DigestUtils.md5Hex(good);
        String badKey = DigestUtils.md5Hex(bad);
        // The loop stops early once both callbacks have arrived; idling the main looper runs the
        // work the loader posted to the UI thread.
        for (int i = 0; i < 3000 && loaded.size() < 2; i++) { // 60 s at least
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded.get(okKey) instanceof Bitmap);
        assertTrue(okView.getDrawable() instanceof BitmapDrawable);
        // A shown image clears the view's tag, while the failed view below keeps its key as the
        // tag.
        assertNull(okView.getTag());
        File cached = new File(mgr.getImagePath(okKey));
        // The cached file has exactly the served file's length, so the whole download was stored.
        assertEquals(StubServer.data("image/sample.png").length(), cached.length());
        assertEquals("none", loaded.get(badKey));
        assertNull(badView.getDrawable());
        assertEquals(badKey, badView.getTag());
        // Neither the external nor the internal image path holds a file for the 404.
        assertTrue(!new File(mgr.getImagePath(badKey)).exists() && !new File(mgr.getInternalImagePath(badKey)).exists());
    }
}
