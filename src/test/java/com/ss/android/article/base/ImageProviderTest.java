/*
 * Checks that the article image content provider serves a cached image file and gives null when
 * nothing is cached. The test writes five bytes to the path BaseImageManager gives for the md5 hex
 * of an image URL. It then builds a provider URI for that URL with EncodeArticleImageUri.encode
 * and reads the bytes back through the content resolver.
 */
package com.ss.android.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.bytedance.common.utility.DigestUtils;
import com.ss.android.article.base.image.EncodeArticleImageUri;
import com.ss.android.image.BaseImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

    /** A page opens a cached article image through the provider; an uncached one without fetch gives null. */
    @Test
    public void openFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String cachedUri = "https://image.example/article/1.png";
        // The cache file name is the md5 hex of the full URL, so encoding the same URL must lead
        // the provider back to this file.
        File f = new File(BaseImageManager.getInstance(ctx).getInternalImagePath(DigestUtils.md5Hex(cachedUri)));
        // The parent folder may not exist yet in a fresh test sandbox, so it is created first.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        Uri cached = EncodeArticleImageUri.encode(ctx, "image", cachedUri, null, "large", 7, 0, false, true);
        assertEquals("com.draberen.smartisanstore.ImageProvider", cached.getAuthority());
        // not closed: closing a descriptor under Robolectric needs --add-opens java.base/java.io
        InputStream in = ctx.getContentResolver().openInputStream(cached);
        assertNotNull(in);
        // One read into a 16-byte buffer returns exactly the five bytes written.
        assertEquals(5, in.read(new byte[16]));
        Uri missing = EncodeArticleImageUri.encode(ctx, "image", "https://image.example/article/2.png", null, "large", 7, 1, false, true);
        // The second URL was never written, so opening it on a provider instance gives null rather
        // than an exception.
        assertNull(new ImageProvider().openFile(missing, "r"));
        // A content URI with an empty path maps to no file.
        assertNull(ImageProvider.getImageFile(ctx, Uri.parse("content://x/")));
    }
}
