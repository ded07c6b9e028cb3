/*
 * Runs ImageDownLoad.downloadImage against the stub server's image host and compares the saved
 * file with the server's copy of the image. The URL list is a JSON array tried in order, whose
 * entries may be plain strings or objects with a url field. The same folder is passed for both
 * folder arguments, and the AtomicLong receives the saved byte count.
 */
package com.bytedance.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ImageDownLoadTest {

    /** The first URL that answers is saved under the name and counted; a list of missing images gives false. */
    @Test
    public void downloadsFirstWorkingUrl() throws Throwable {
        stub.server.StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "dl");
        AtomicLong size = new AtomicLong();
        String list = "[\"https://image.example/missing.png\",{\"url\":\"https://image.example/sample.png\"}]";
        // The first entry is missing on the server, so the download falls through to the second,
        // an object with a url field.
        assertTrue(ImageDownLoad.downloadImage(context, 0, "avatar", list, dir.getPath(), dir.getPath(), "a.png", null, null, size));
        byte[] expected = Files.readAllBytes(stub.server.StubServer.data("image/sample.png").toPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "a.png").toPath()));
        // The stored size equals the byte length of the server's image.
        assertEquals(expected.length, size.get());

        assertFalse(ImageDownLoad.downloadImage(context, 0, "x", "[\"https://image.example/none.png\"]",
                dir.getPath(), dir.getPath(), "b.png", null, null, size));
        // A failed list leaves no file under the requested name.
        assertFalse(new File(dir, "b.png").exists());
    }
}
