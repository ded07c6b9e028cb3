package com.draberen.start;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;
import com.facebook.imagepipeline.nativecode.NativeImageTranscoderFactory;
import com.facebook.imagepipeline.transcoder.ImageTranscoderFactory;
import com.facebook.imagepipeline.transcoder.SimpleImageTranscoderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * The device's native parts of Fresco, which the JVM does not have, so that the image pipeline runs
 * as BDFrescoInitTask configures it for a device (network fetch into pooled native buffers, disk
 * cache, transcode, platform decode). Use both shadows: {@code @Config(shadows = {HostFresco.NativeMemory.class,
 * HostFresco.NativeTranscoder.class})}, and for animated GIF and WebP those of {@link HostAnimated}.
 */
public final class HostFresco {

    private HostFresco() {
    }

    /**
     * libimagepipeline.so: NativeMemoryChunk's native calls work on blocks of Java heap at made-up
     * addresses.
     */
    @Implements(NativeMemoryChunk.class)
    public static class NativeMemory {

        private static final TreeMap<Long, byte[]> BLOCKS = new TreeMap<>();
        private static long next = 0x10000;

        /** The native library is this class: nothing to load. */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static long nativeAllocate(int size) {
            synchronized (BLOCKS) {
                long ptr = next;
                next += size + 64L;
                BLOCKS.put(ptr, new byte[size]);
                return ptr;
            }
        }

        @Implementation
        protected static void nativeFree(long ptr) {
            synchronized (BLOCKS) {
                BLOCKS.remove(ptr);
            }
        }

        @Implementation
        protected static void nativeCopyToByteArray(long from, byte[] to, int offset, int count) {
            Map.Entry<Long, byte[]> b = block(from);
            System.arraycopy(b.getValue(), (int) (from - b.getKey()), to, offset, count);
        }

        @Implementation
        protected static void nativeCopyFromByteArray(long to, byte[] from, int offset, int count) {
            Map.Entry<Long, byte[]> b = block(to);
            System.arraycopy(from, offset, b.getValue(), (int) (to - b.getKey()), count);
        }

        @Implementation
        protected static void nativeMemcpy(long to, long from, int count) {
            Map.Entry<Long, byte[]> dst = block(to);
            Map.Entry<Long, byte[]> src = block(from);
            System.arraycopy(src.getValue(), (int) (from - src.getKey()), dst.getValue(), (int) (to - dst.getKey()), count);
        }

        @Implementation
        protected static byte nativeReadByte(long from) {
            Map.Entry<Long, byte[]> b = block(from);
            return b.getValue()[(int) (from - b.getKey())];
        }

        /** The bytes at a native address, as the animated decoders of {@link HostAnimated} read them. */
        static byte[] read(long from, int count) {
            byte[] bytes = new byte[count];
            nativeCopyToByteArray(from, bytes, 0, count);
            return bytes;
        }

        private static Map.Entry<Long, byte[]> block(long address) {
            synchronized (BLOCKS) {
                Map.Entry<Long, byte[]> b = BLOCKS.floorEntry(address);
                if (b == null || address - b.getKey() > b.getValue().length) {
                    throw new IllegalStateException("no native block at " + address);
                }
                return b;
            }
        }
    }

    /**
     * The native-imagetranscoder module (libnative-imagetranscoder.so, JPEG resize and rotate): the
     * pipeline's Java transcoder does that work here.
     */
    @Implements(NativeImageTranscoderFactory.class)
    public static class NativeTranscoder {
        @Implementation
        protected static ImageTranscoderFactory getNativeImageTranscoderFactory(int maxBitmapSize, boolean useDownSamplingRatio) {
            return new SimpleImageTranscoderFactory(maxBitmapSize);
        }
    }
}
