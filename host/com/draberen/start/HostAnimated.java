/*
 * Replaces the native methods of Fresco's animated GIF and WebP classes with Robolectric shadows
 * that decode in Java. Encoded bytes come either from a direct ByteBuffer or from a
 * HostFresco.NativeMemory address. decodeGif or decodeWebP turns them into one Animation holding
 * Frame objects. create and frame then build the Fresco object with a placeholder handle and store
 * the Animation or Frame on its shadow, which extends Images or Frames. Every later native call on
 * that object reads those stored fields, and frame rendering scales the stored ARGB pixels into
 * the caller's Bitmap.
 */
package com.draberen.start;

import android.graphics.Bitmap;

import com.facebook.animated.gif.GifFrame;
import com.facebook.animated.gif.GifImage;
import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;
import com.facebook.imagepipeline.nativecode.StaticWebpNativeLoader;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * The device's animated-image libraries of Fresco (libgifimage.so with giflib, libstatic-webp.so
 * with libwebp), which the JVM cannot load: the native calls of GifImage/GifFrame and
 * WebPImage/WebPFrame decode here with the JDK's GIF reader and the twelvemonkeys WebP reader
 * (frame pixels), the frame layout, durations and loop count read from the file as it holds them.
 * Use with HostFresco's shadows: {@code @Config(shadows = {HostFresco.NativeMemory.class,
 * HostFresco.NativeTranscoder.class, HostAnimated.Gif.class, HostAnimated.GifFrames.class,
 * HostAnimated.WebP.class, HostAnimated.WebPFrames.class, HostAnimated.WebPLoader.class})}.
 */
public final class HostAnimated {

    /**
     * Only a holder for the nested shadows and decoders; it is never instantiated.
     */
    private HostAnimated() {
    }

    /** A decoded animation: canvas size, loop count (as the file holds it) and frames. */
    static final class Animation {
        int width;
        int height;
        /**
         * Defaults to 0 for WebP when there is no ANIM chunk, while decodeGif sets -1 when there
         * is no NETSCAPE extension.
         */
        int loopCount;
        /**
         * The encoded length plus 4 bytes for each decoded pixel of every frame.
         */
        int sizeInBytes;
        final List<Frame> frames = new ArrayList<>();

        /**
         * Returns a fresh array on every call, with frames in decode order.
         */
        int[] durations() {
            int[] d = new int[frames.size()];
            for (int i = 0; i < d.length; i++) {
                d[i] = frames.get(i).durationMs;
            }
            return d;
        }

        /**
         * Summed each time it is called; for example, three frames of 100 ms give 300.
         */
        int duration() {
            return Arrays.stream(durations()).sum();
        }
    }

    /** One frame: its place on the canvas, timing, disposal and its own pixels (ARGB). */
    static final class Frame {
        int x;
        int y;
        int width;
        int height;
        int durationMs;
        /**
         * For GIF, the index of the disposal name (0 to 3, or -1 for an unknown name). For WebP,
         * ANMF flag bit 0.
         */
        int disposal;
        /**
         * Set only by decodeWebP; GIF frames keep false.
         */
        boolean blend;
        /**
         * Set only by decodeGif, from the graphic control extension.
         */
        boolean transparency;
        /**
         * Row-major with a stride of width, in the default ARGB form that BufferedImage.getRGB
         * returns.
         */
        int[] argb;

        /**
         * The frame's size is taken from the decoded image, not from the canvas.
         */
        Frame(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            argb = image.getRGB(0, 0, width, height, null, 0, width);
        }

        /** Draws the frame, scaled to w x h, into the top left of the bitmap. */
        void render(int w, int h, Bitmap bitmap) {
            // Nearest-neighbour sampling, where source row = row*height/h and source column =
            // col*width/w. For example, a 4-pixel-wide frame drawn at w=2 takes columns 0 and 2.
            int[] out = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    out[row * w + col] = argb[(row * height / h) * width + col * width / w];
                }
            }
            // Writes a w by h block at (0,0) with a stride of w, so the bitmap must be at least
            // that large.
            bitmap.setPixels(out, 0, w, 0, 0, w, h);
        }
    }

    /**
     * Works on a duplicate so the caller's position and limit stay untouched. After the rewind it
     * copies from index 0 up to the limit, including bytes before the current position.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    /** What an image's native context holds. */
    static class Images {
        /**
         * Filled by create right after construction; the getters assume it is set.
         */
        Animation animation;
    }

    /** What a frame's native context holds. */
    static class Frames {
        /**
         * Filled by frame right after construction.
         */
        Frame frame;
    }

    /**
     * Every image gets the handle 1, so only the shadow tells images apart. The cast needs the
     * matching shadow (Gif or WebP) to be active.
     */
    private static <T> T create(Class<T> type, Animation animation) {
        T image = ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, 1L));
        ((Images) Shadow.extract(image)).animation = animation;
        return image;
    }

    /**
     * Each call builds a new Fresco frame wrapper around the same shared Frame object.
     */
    private static <T> T frame(Class<T> type, Frame frame) {
        T f = ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, 1L));
        ((Frames) Shadow.extract(f)).frame = frame;
        return f;
    }

    private static String attr(IIOMetadataNode node, String name) {
        return node.getAttribute(name);
    }

    /**
     * Searches all descendants and returns the first match, or null when there is none.
     */
    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (IIOMetadataNode) list.item(0);
    }

    /** GIF through javax.imageio: frames with their descriptor offsets, delays, disposal, NETSCAPE2.0 loops. */
    static Animation decodeGif(byte[] data) {
        // Declared outside the try so the finally block can dispose a reader even when decoding
        // fails.
        ImageReader reader = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            // Takes the first registered GIF reader; if none exists, next() throws and the catch
            // below wraps the error.
            reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            Animation a = new Animation();
            // The canvas size comes from the logical screen descriptor in the JDK's GIF stream
            // metadata tree.
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            a.width = Integer.parseInt(attr(screen, "logicalScreenWidth"));
            a.height = Integer.parseInt(attr(screen, "logicalScreenHeight"));
            a.loopCount = -1; // no NETSCAPE2.0 extension
            // Starts at the file length; each decoded frame then adds its pixel bytes.
            a.sizeInBytes = data.length;
            // Passing true lets the reader scan the whole stream to count the images.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                Frame f = new Frame(reader.read(i));
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = child(meta, "ImageDescriptor");
                f.x = Integer.parseInt(attr(desc, "imageLeftPosition"));
                f.y = Integer.parseInt(attr(desc, "imageTopPosition"));
                // Without this extension the frame keeps duration 0, disposal 0 and no
                // transparency.
                IIOMetadataNode gce = child(meta, "GraphicControlExtension");
                if (gce != null) {
                    // The delay is stored in hundredths of a second, so a delayTime of 7 gives 70
                    // ms.
                    f.durationMs = Integer.parseInt(attr(gce, "delayTime")) * 10;
                    // For example, doNotDispose maps to 1 and restoreToPrevious to 3.
                    f.disposal = Arrays.asList("none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious")
                            .indexOf(attr(gce, "disposalMethod"));
                    f.transparency = Boolean.parseBoolean(attr(gce, "transparentColorFlag"));
                }
                // Application extensions are checked in every frame's metadata, and a later match
                // overwrites an earlier one.
                NodeList apps = meta.getElementsByTagName("ApplicationExtension");
                for (int j = 0; j < apps.getLength(); j++) {
                    IIOMetadataNode app = (IIOMetadataNode) apps.item(j);
                    byte[] b = (byte[]) app.getUserObject();
                    // Sub-block id 1 carries the loop count in the next two bytes.
                    if ("NETSCAPE".equals(attr(app, "applicationID")) && b != null && b.length >= 3 && b[0] == 1) {
                        // Little-endian. For example, {1, 0x2C, 0x01} gives 0x2C | 0x01 << 8 =
                        // 300, and 0 is passed on unchanged.
                        a.loopCount = (b[1] & 0xff) | (b[2] & 0xff) << 8;
                    }
                }
                // Each ARGB int counts as 4 bytes.
                a.sizeInBytes += f.argb.length * 4;
                a.frames.add(f);
            }
            if (a.frames.isEmpty()) {
                // This exception is also caught below, so callers see it wrapped in another
                // IllegalArgumentException.
                throw new IllegalArgumentException("no frames in GIF");
            }
            return a;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Failed to decode GIF: " + e, e);
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Reads n bytes at at as a little-endian unsigned value. For example, {0x10, 0x02, 0x00} gives
     * 528. With n=4 and the top bit set, the int comes out negative.
     */
    private static int le(byte[] d, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (d[at + i] & 0xff);
        }
        return v;
    }

    /**
     * Animated WebP: canvas (VP8X), loop count (ANIM) and each frame's offset, duration and flags
     * (ANMF) from the RIFF chunks, which the twelvemonkeys reader does not expose; its pixels
     * from the reader.
     */
    static Animation decodeWebP(byte[] d) {
        ImageReader reader = null;
        // The stream is opened before the header check, so a rejected file still closes it.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(d))) {
            // Checks the RIFF tag at offset 0 and the WEBP tag at 8; the RIFF size in bytes 4 to 7
            // is not read.
            if (d.length < 12 || !"RIFF".equals(new String(d, 0, 4, StandardCharsets.US_ASCII))
                    || !"WEBP".equals(new String(d, 8, 4, StandardCharsets.US_ASCII))) {
                throw new IOException("not a WebP file");
            }
            Animation a = new Animation();
            a.sizeInBytes = d.length;
            // Holds one entry per ANMF chunk: {x, y, durationMs, flags byte}.
            List<int[]> anmf = new ArrayList<>();
            // Chunks start after the 12-byte header, each with a 4-character id and a 4-byte
            // little-endian length. The walk stops once fewer than 8 bytes remain.
            for (int pos = 12; pos + 8 <= d.length; ) {
                String id = new String(d, pos, 4, StandardCharsets.US_ASCII);
                int len = le(d, pos + 4, 4);
                int body = pos + 8;
                // A length with the top bit set reads as negative, so the walk ends there.
                if (len < 0) {
                    break;
                }
                if (id.equals("VP8X")) {
                    // Stores width minus one in 3 bytes after 4 bytes of flags; a stored 399 gives
                    // 400.
                    a.width = 1 + le(d, body + 4, 3);
                    a.height = 1 + le(d, body + 7, 3);
                } else if (id.equals("ANIM")) {
                    // Skips the 4-byte background colour; no ANIM chunk leaves the count at 0.
                    a.loopCount = le(d, body + 4, 2);
                } else if (id.equals("ANMF")) {
                    // X and Y are stored halved in 3 bytes each, so a stored 5 gives 10. The
                    // duration is at offset 12 and the flags byte at 15. The sign of the flags
                    // byte does not matter, since only bits 0 and 1 are used.
                    anmf.add(new int[]{2 * le(d, body, 3), 2 * le(d, body + 3, 3), le(d, body + 12, 3), d[body + 15]});
                }
                // Chunk bodies of odd length carry one padding byte, so a length of 13 moves to
                // body + 14.
                pos = body + len + (len & 1);
            }
            // A still WebP without ANMF chunks is rejected.
            if (anmf.isEmpty()) {
                throw new IOException("no animation frames");
            }
            reader = new WebPImageReaderSpi().createReaderInstance();
            reader.setInput(in);
            // Pairs the i-th ANMF header with reader image i. If the reader yields fewer images,
            // read throws and the whole decode fails.
            for (int i = 0; i < anmf.size(); i++) {
                int[] h = anmf.get(i);
                Frame f = new Frame(reader.read(i));
                f.x = h[0];
                f.y = h[1];
                f.durationMs = h[2];
                // Flag bit 1 set means do not blend; for example, flags 3 give blend false and
                // disposal 1.
                f.blend = (h[3] & 2) == 0;
                f.disposal = h[3] & 1;
                a.sizeInBytes += f.argb.length * 4;
                a.frames.add(f);
            }
            return a;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Failed to decode WebP: " + e, e);
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /** libgifimage.so: GifImage's native calls. */
    @Implements(GifImage.class)
    public static class Gif extends Images {

        /** The library is this class: nothing to load. */
        @Implementation
        protected static void ensure() {
        }

        /**
         * Decodes the buffer's whole contents from index 0 up to its limit.
         */
        @Implementation
        protected static GifImage nativeCreateFromDirectByteBuffer(ByteBuffer buffer) {
            return create(GifImage.class, decodeGif(bytes(buffer)));
        }

        /**
         * Copies size bytes out of the HostFresco.NativeMemory block that holds ptr.
         */
        @Implementation
        protected static GifImage nativeCreateFromNativeMemory(long ptr, int size) {
            return create(GifImage.class, decodeGif(HostFresco.NativeMemory.read(ptr, size)));
        }

        @Implementation
        protected int nativeGetWidth() {
            // The canvas size, not any single frame's size.
            return animation.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return animation.height;
        }

        @Implementation
        protected int nativeGetDuration() {
            return animation.duration();
        }

        @Implementation
        protected int nativeGetFrameCount() {
            return animation.frames.size();
        }

        @Implementation
        protected int[] nativeGetFrameDurations() {
            return animation.durations();
        }

        @Implementation
        protected int nativeGetLoopCount() {
            // -1 when the GIF had no NETSCAPE loop extension.
            return animation.loopCount;
        }

        @Implementation
        protected GifFrame nativeGetFrame(int index) {
            // An index outside the frame list throws from List.get.
            return frame(GifFrame.class, animation.frames.get(index));
        }

        @Implementation
        protected int nativeGetSizeInBytes() {
            // The file length plus the decoded pixel bytes, as counted in decodeGif.
            return animation.sizeInBytes;
        }

        /** The frames are Java heap: the collector frees them. */
        @Implementation
        protected void nativeDispose() {
        }

        /**
         * Has nothing to free, like nativeDispose.
         */
        @Implementation
        protected void nativeFinalize() {
        }
    }

    /** libgifimage.so: GifFrame's native calls. */
    @Implements(GifFrame.class)
    public static class GifFrames extends Frames {

        @Implementation
        protected void nativeRenderFrame(int width, int height, Bitmap bitmap) {
            // Draws the frame scaled into the bitmap's top left, ignoring its x and y offsets.
            frame.render(width, height, bitmap);
        }

        @Implementation
        protected int nativeGetDurationMs() {
            return frame.durationMs;
        }

        @Implementation
        protected int nativeGetWidth() {
            // The decoded frame's own size, which can be smaller than the canvas.
            return frame.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return frame.height;
        }

        @Implementation
        protected int nativeGetXOffset() {
            return frame.x;
        }

        @Implementation
        protected int nativeGetYOffset() {
            return frame.y;
        }

        @Implementation
        protected int nativeGetDisposalMode() {
            // -1 when the GIF disposal name was not one of the four known names.
            return frame.disposal;
        }

        @Implementation
        protected boolean nativeHasTransparency() {
            // False when the frame had no graphic control extension.
            return frame.transparency;
        }

        @Implementation
        protected void nativeDispose() {
        }

        @Implementation
        protected void nativeFinalize() {
        }
    }

    /** libstatic-webp.so: WebPImage's native calls. */
    @Implements(WebPImage.class)
    public static class WebP extends Images {

        @Implementation
        protected static WebPImage nativeCreateFromDirectByteBuffer(ByteBuffer buffer) {
            // Decodes the buffer's whole contents; a still WebP fails here.
            return create(WebPImage.class, decodeWebP(bytes(buffer)));
        }

        @Implementation
        protected static WebPImage nativeCreateFromNativeMemory(long ptr, int size) {
            // Copies size bytes out of the HostFresco.NativeMemory block that holds ptr.
            return create(WebPImage.class, decodeWebP(HostFresco.NativeMemory.read(ptr, size)));
        }

        @Implementation
        protected int nativeGetWidth() {
            return animation.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return animation.height;
        }

        @Implementation
        protected int nativeGetDuration() {
            return animation.duration();
        }

        @Implementation
        protected int nativeGetFrameCount() {
            return animation.frames.size();
        }

        @Implementation
        protected int[] nativeGetFrameDurations() {
            return animation.durations();
        }

        @Implementation
        protected int nativeGetLoopCount() {
            // 0 both when ANIM stores 0 and when the file has no ANIM chunk.
            return animation.loopCount;
        }

        @Implementation
        protected WebPFrame nativeGetFrame(int index) {
            // A fresh WebPFrame wrapper on each call, around the shared Frame.
            return frame(WebPFrame.class, animation.frames.get(index));
        }

        @Implementation
        protected int nativeGetSizeInBytes() {
            // The file length plus 4 bytes per decoded pixel of every frame.
            return animation.sizeInBytes;
        }

        /** The frames are Java heap: the collector frees them. */
        @Implementation
        protected void nativeDispose() {
        }

        /**
         * Has nothing to free, like nativeDispose.
         */
        @Implementation
        protected void nativeFinalize() {
        }
    }

    /** libstatic-webp.so: WebPFrame's native calls. */
    @Implements(WebPFrame.class)
    public static class WebPFrames extends Frames {

        @Implementation
        protected void nativeRenderFrame(int width, int height, Bitmap bitmap) {
            // Scales into the bitmap's top left; the ANMF offsets are not applied.
            frame.render(width, height, bitmap);
        }

        @Implementation
        protected int nativeGetDurationMs() {
            return frame.durationMs;
        }

        @Implementation
        protected int nativeGetWidth() {
            return frame.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return frame.height;
        }

        @Implementation
        protected int nativeGetXOffset() {
            // Already doubled from the halved value stored in ANMF.
            return frame.x;
        }

        @Implementation
        protected int nativeGetYOffset() {
            return frame.y;
        }

        @Implementation
        protected boolean nativeShouldDisposeToBackgroundColor() {
            // True when ANMF flag bit 0 was set.
            return frame.disposal == 1;
        }

        @Implementation
        protected boolean nativeIsBlendWithPreviousFrame() {
            // True when ANMF flag bit 1 was clear.
            return frame.blend;
        }

        @Implementation
        protected void nativeDispose() {
        }

        /**
         * Has nothing to free.
         */
        @Implementation
        protected void nativeFinalize() {
        }
    }

    /** WebPImage loads libstatic-webp.so through this loader: the library is {@link WebP}. */
    @Implements(StaticWebpNativeLoader.class)
    public static class WebPLoader {
        /**
         * A no-op, so no native library is loaded.
         */
        @Implementation
        protected static void ensure() {
        }
    }
}
