/*
 * Tests ImageUtils and TTBitmapFactoryHook on PNGs written to the app's cache folder. It covers
 * decoding from a descriptor the caller keeps, the sample size from bounds, and compressing to
 * fit, to fill and to a square crop, including missing files. String rules are checked too: the
 * type taken from a base64 data URL, which schemes count as URLs, and which hosts are equivalent
 * image hosts.
 */
package com.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes compress and decode produce real PNG bytes and pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /** A decode from the caller's descriptor gives the image and leaves the descriptor open. */
    @Test
    public void decodeFileDescriptorLeavesTheDescriptorOpen() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fd.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            // With a null rect and null options the decode still gives the full 20-pixel width.
            assertEquals(20, TTBitmapFactoryHook.decodeFileDescriptor(in.getFD(), null, null).getWidth());
            // The descriptor is still valid after the decode; the try-with-resources closes it.
            assertTrue(in.getFD().valid());
        }
    }

    /** Sample size, fit/fill compress and square crop of a PNG made here (a missing file gives null), base64 type, URL scheme and equivalent-host rules. */
    @Test
    public void helperRules() throws Exception {
        // Only the bounds are set, as a bounds-only decode would leave them.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 4000;
        bounds.outHeight = 1000;
        // A 4000x1000 source asked for 1000x1000 is expected to get a sample size of 2.
        assertEquals(2, ImageUtils.calculateInSampleSize(bounds, 1000, 1000));

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fit mode scales 200x100 by its longer side into 50x50, which gives 50x25.
        Bitmap fit = ImageUtils.compressImage(png.getPath(), 50, 50, true);
        assertEquals(50, fit.getWidth());
        assertEquals(25, fit.getHeight());
        // Fill mode scales so the shorter side reaches 50, giving 100x50, and the center pixel
        // keeps the source's red.
        Bitmap fill = ImageUtils.compressImage(png.getPath(), 50, 50, false);
        assertEquals(100, fill.getWidth());
        assertEquals(50, fill.getHeight());
        assertEquals(Color.RED, fill.getPixel(50, 25));
        Bitmap square = ImageUtils.getCompressedSquareBitmap(png.getPath(), 50, 50);
        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());
        // A target bigger than the source does not upscale; the width stays 200.
        Bitmap small = ImageUtils.compressImage(png.getPath(), 400, 400, true);
        assertEquals(200, small.getWidth());
        // A missing file gives null instead of throwing.
        assertNull(ImageUtils.compressImage(new File(png.getParent(), "missing.png").getPath(), 50, 50, true));
        assertNull(ImageUtils.getCompressedSquareBitmap("/nonexistent.png", 50, 50));

        assertEquals("png", ImageUtils.getBase64ImgType("data:image/png;base64,AAAA"));
        // webp and an empty subtype both map to "unknown".
        assertEquals("unknown", ImageUtils.getBase64ImgType("data:image/webp;base64,AAAA"));
        assertEquals("unknown", ImageUtils.getBase64ImgType("data:image/;base64,AAAA"));

        // The scheme check ignores case; ftp and null are rejected.
        assertTrue(ImageUtils.isUrl("HTTPS://a.example/x"));
        assertFalse(ImageUtils.isUrl("ftp://a.example/x"));
        assertFalse(ImageUtils.isUrl(null));

        assertTrue(ImageUtils.isEquivalentHostTTImgUrl("https://p3.pstatp.com/large/a.webp"));
        // The same host with an explicit port no longer counts, and neither does an ftp scheme,
        // another host or an empty string.
        assertFalse(ImageUtils.isEquivalentHostTTImgUrl("https://p3.pstatp.com:8443/large/a.webp"));
        assertFalse(ImageUtils.isEquivalentHostTTImgUrl("ftp://p3.byteimg.com/a"));
        assertFalse(ImageUtils.isEquivalentHostTTImgUrl("https://image.example/a.png"));
        assertFalse(ImageUtils.isEquivalentHostTTImgUrl(""));
    }

    @Test
    public void base64BitmapTypeIsKnown() {
        assertEquals("bmp", ImageUtils.getBase64ImgType("data:image/bmp;base64,AAAA"));
    }
}
