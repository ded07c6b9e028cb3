package com.ss.android.image;

import android.app.Application;
import android.graphics.Bitmap;

import com.bytedance.fresco.encoder.AnimatedGifEncoder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ss.android.init.tasks.BDFrescoInitTask;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Animated images made for a test run (6x4, one solid frame a color), a reader for the GIFs the code
 * writes, and Fresco started for the image tests.
 */
public final class TestAnimations {

    public static final int W = 6;
    public static final int H = 4;

    private TestAnimations() {
    }

    /** Starts Fresco as the app's init task does (once per run); the application. */
    public static Application startFresco() {
        Application app = RuntimeEnvironment.getApplication();
        // a device gives every app a native library folder; Robolectric leaves it unset
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        if (!Fresco.hasBeenInitialized()) {
            new BDFrescoInitTask().run();
        }
        return app;
    }

    /** A looping GIF, by the app's own encoder. */
    public static byte[] gif(int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setSize(W, H);
        encoder.setRepeat(0);
        encoder.start(out);
        Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int color : colors) {
            frame.eraseColor(color);
            encoder.addFrame(frame, 100);
        }
        encoder.finish();
        return out.toByteArray();
    }

    /** An animated WebP: VP8X, ANIM, and an ANMF a color holding a lossless (VP8L) frame. */
    public static byte[] webp(int... colors) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WEBP".getBytes(StandardCharsets.US_ASCII));
        chunk(body, "VP8X", new byte[]{2, 0, 0, 0, W - 1, 0, 0, H - 1, 0, 0});
        chunk(body, "ANIM", new byte[6]);
        for (int color : colors) {
            ByteArrayOutputStream anmf = new ByteArrayOutputStream();
            anmf.writeBytes(new byte[]{0, 0, 0, 0, 0, 0, W - 1, 0, 0, H - 1, 0, 0, 100, 0, 0, 0});
            chunk(anmf, "VP8L", vp8l(color));
            chunk(body, "ANMF", anmf.toByteArray());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "RIFF", body.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{(byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), 0});
        out.writeBytes(data);
        if (data.length % 2 == 1) {
            out.write(0);
        }
    }

    /** A solid W x H lossless bitstream: no transform or cache, five one-symbol codes (green, red, blue, alpha, distance). */
    private static byte[] vp8l(int argb) {
        BitSet bits = new BitSet();
        int at = put(bits, 0, 0x2f, 8);
        at = put(bits, at, W - 1, 14);
        at = put(bits, at, H - 1, 14);
        at += 1 + 3 + 1 + 1 + 1; // alpha hint, version, transform, color cache, meta codes: all 0
        for (int symbol : new int[]{argb >> 8 & 0xff, argb >> 16 & 0xff, argb & 0xff, argb >>> 24, 0}) {
            at = put(bits, at, 0b101, 3); // simple code, one symbol, of 8 bits
            at = put(bits, at, symbol, 8);
        }
        return Arrays.copyOf(bits.toByteArray(), (at + 7) / 8);
    }

    private static int put(BitSet bits, int at, int value, int count) {
        for (int i = 0; i < count; i++) {
            bits.set(at + i, (value >> i & 1) != 0);
        }
        return at + count;
    }

    /** The frames of a GIF file, or null while it is not yet a whole GIF. */
    public static List<BufferedImage> gifFrames(File file) {
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))));
            List<BufferedImage> frames = new ArrayList<>();
            for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
                frames.add(reader.read(i));
            }
            return frames;
        } catch (Exception e) {
            return null;
        }
    }
}
