/*
 * Checks that CacheSizeManager adds up the files under the image manager's path and under the
 * app's image_cache folder. It writes one file in each place, asks for a size, and waits for the
 * listener to receive the total. A request with no manager gets id 0.
 */
package com.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class CacheSizeManagerTest {

    /** The size counts the image manager's files and this app's Fresco image_cache folder. */
    @Test
    public void requestCalcCacheSize() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BaseImageManager mgr = BaseImageManager.getInstance(ctx);
        // 300 bytes at the manager's path for the key "abcdef".
        write(new File(mgr.getImagePath("abcdef")), 300);
        // 700 bytes two folders deep, so the count has to walk nested folders.
        write(new File(ctx.getCacheDir(), "image_cache/v2.ols100.1/12/x.cnt"), 700);
        CacheSizeManager cm = CacheSizeManager.instance();
        // Starts at -1 because 0 is a valid size, so -1 alone means the listener has not run yet.
        AtomicLong got = new AtomicLong(-1);
        CacheSizeManager.CacheSizeListener listener = (reqId, size) -> got.set(size);
        cm.addCacheListener(listener);
        int reqId = cm.requestCalcCacheSize(mgr);
        for (int i = 0; i < 6000 && got.get() < 0; i++) { // 60 s at least
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, reqId);
        // 300 + 700 = 1000, so both files were counted.
        assertEquals(1000, got.get());
        // Without a manager the request id is 0, whereas the real request above got 1.
        assertEquals(0, cm.requestCalcCacheSize(null));
    }

    private static void write(File f, int size) throws Exception {
        // Parent folders are created first; the file is filled with that many zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }
}
