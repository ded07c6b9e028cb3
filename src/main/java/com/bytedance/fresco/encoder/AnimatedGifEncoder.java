/*
 * Encodes Bitmaps into a GIF89a byte stream. start writes the signature; the first addFrame, or
 * finish when no frame came, writes the screen descriptor, colour table and optional loop block;
 * each frame then adds a delay block, an image descriptor and LZW data. mStarted gates addFrame
 * and finish.
 */
package com.bytedance.fresco.encoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF (GIF89a) frame by frame: setSize, setRepeat, start(stream), addFrame per
 * frame, finish. Colours are mapped to one fixed global palette (6 red x 7 green x 6 blue levels),
 * frames are LZW-compressed.
 */
public class AnimatedGifEncoder {
    /**
     * Each channel snaps to its nearest level; 6 x 7 x 6 gives 252 colours, which fit an 8-bit
     * index.
     */
    private static final int[] R_LEVELS = {0, 51, 102, 153, 204, 255};
    private static final int[] G_LEVELS = {0, 42, 85, 128, 170, 213, 255};
    private static final int[] B_LEVELS = {0, 51, 102, 153, 204, 255};

    private int mWidth;
    private int mHeight;
    /**
     * Negative means no NETSCAPE loop block is written.
     */
    private int mRepeat = -1;
    private OutputStream mOut;
    private boolean mStarted;
    private boolean mFirstFrame = true;

    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    /** 0 = loop forever, n &gt; 0 = n repeats, -1 (default) = play once. */
    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        mOut = os;
        mFirstFrame = true;
        try {
            writeString("GIF89a");
            mStarted = true;
        } catch (IOException e) {
            mStarted = false;
        }
        return mStarted;
    }

    /** Adds one frame shown for delayMs milliseconds; the frame is scaled onto the set size by cropping. */
    public boolean addFrame(Bitmap frame, int delayMs) {
        if (!mStarted || frame == null) {
            return false;
        }
        try {
            // Without a positive size from setSize, the first frame's dimensions become the size
            // for all frames.
            if (mWidth <= 0 || mHeight <= 0) {
                mWidth = frame.getWidth();
                mHeight = frame.getHeight();
            }
            if (mFirstFrame) {
                writeScreenAndPalette();
                if (mRepeat >= 0) {
                    writeLoop();
                }
                mFirstFrame = false;
            }
            // Pixels are read with a row stride of mWidth; a smaller frame leaves the rest zero,
            // which maps to palette index 0.
            int[] argb = new int[mWidth * mHeight];
            int w = Math.min(mWidth, frame.getWidth());
            int h = Math.min(mHeight, frame.getHeight());
            frame.getPixels(argb, 0, mWidth, 0, 0, w, h);
            byte[] indexed = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                indexed[i] = (byte) paletteIndex(argb[i]);
            }
            // graphic control extension: delay in 1/100 s
            int delay = Math.max(0, Math.round(delayMs / 10f));
            // Delay rounds to hundredths, e.g. 125 ms gives 12.5, rounded to 13; the delay sits
            // low byte then high, with no disposal or transparency flags.
            mOut.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) (delay & 0xff), (byte) ((delay >> 8) & 0xff), 0, 0});
            // image descriptor, no local colour table
            mOut.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(mWidth);
            writeShort(mHeight);
            mOut.write(0);
            writeLzw(indexed, 8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (!mStarted) {
            return false;
        }
        mStarted = false;
        try {
            // Even with no frames, the stream gets a screen descriptor and table before the 0x3B
            // trailer.
            if (mFirstFrame) {
                writeScreenAndPalette();
            }
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int nearest(int[] levels, int v) {
        int best = 0;
        for (int i = 1; i < levels.length; i++) {
            // Strict < keeps the lower level on a tie, e.g. green 21 sits 21 from both 0 and 42
            // and maps to index 0.
            if (Math.abs(levels[i] - v) < Math.abs(levels[best] - v)) {
                best = i;
            }
        }
        return best;
    }

    private static int paletteIndex(int argb) {
        int r = nearest(R_LEVELS, (argb >> 16) & 0xff);
        int g = nearest(G_LEVELS, (argb >> 8) & 0xff);
        int b = nearest(B_LEVELS, argb & 0xff);
        // Alpha is ignored; white gives r 5, g 6, b 5, so (5*7+6)*6+5 = 251, matching the table's
        // loop order.
        return (r * G_LEVELS.length + g) * B_LEVELS.length + b;
    }

    private void writeScreenAndPalette() throws IOException {
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0x80 | 0x70 | 0x07); // global table of 256 entries, 8-bit colour resolution
        mOut.write(0);
        mOut.write(0);
        // The 252 palette colours fill the front; the last four entries stay zero bytes.
        byte[] table = new byte[256 * 3];
        int i = 0;
        for (int r : R_LEVELS) {
            for (int g : G_LEVELS) {
                for (int b : B_LEVELS) {
                    table[i++] = (byte) r;
                    table[i++] = (byte) g;
                    table[i++] = (byte) b;
                }
            }
        }
        mOut.write(table);
    }

    private void writeLoop() throws IOException {
        // Application extension: introducer, label and length 11 of the identifier, then a 3-byte
        // sub-block holding id 1 and the repeat count.
        mOut.write(new byte[]{0x21, (byte) 0xFF, 11});
        writeString("NETSCAPE2.0");
        mOut.write(3);
        mOut.write(1);
        writeShort(mRepeat);
        mOut.write(0);
    }

    /** LZW-compresses pixels (codes of minCodeSize bits to start) into GIF data sub-blocks. */
    private void writeLzw(byte[] pixels, int minCodeSize) throws IOException {
        mOut.write(minCodeSize);
        // With minCodeSize 8, clear is 256, end is 257, and new codes start at 258, written at 9
        // bits.
        final int clear = 1 << minCodeSize;
        final int end = clear + 1;
        BlockWriter bw = new BlockWriter(mOut);
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        bw.write(clear, codeSize);
        // Empty pixel data leaves prefix -1, so only the clear and end codes are emitted.
        int prefix = pixels.length > 0 ? pixels[0] & 0xff : -1;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bw.write(prefix, codeSize);
            if (next < 4096) {
                table.put(key, next++);
                // Width grows once next passes the current limit, e.g. after code 512 is assigned
                // next is 513 and codes become 10 bits, capped at 12.
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // When all 4096 codes are used, a clear code restarts the dictionary at the
                // starting width.
                bw.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            bw.write(prefix, codeSize);
        }
        bw.write(end, codeSize);
        bw.flush();
        // A zero-length sub-block ends the image data.
        mOut.write(0);
    }

    /** Packs variable-width codes LSB first into sub-blocks of at most 255 bytes. */
    private static final class BlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int count;
        private int bits;
        private int nbits;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int size) throws IOException {
            // Codes are packed LSB first: a 9-bit clear code 256 yields byte 0x00 and one pending
            // bit.
            bits |= code << nbits;
            nbits += size;
            while (nbits >= 8) {
                put(bits & 0xff);
                bits >>>= 8;
                nbits -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[count++] = (byte) b;
            // A full sub-block is emitted as length 255 followed by its data.
            if (count == 255) {
                out.write(255);
                out.write(block, 0, 255);
                count = 0;
            }
        }

        void flush() throws IOException {
            // Leftover bits are padded with zeros into a final byte.
            if (nbits > 0) {
                put(bits & 0xff);
                bits = 0;
                nbits = 0;
            }
            if (count > 0) {
                out.write(count);
                out.write(block, 0, count);
                count = 0;
            }
        }
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xff);
        mOut.write((v >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            mOut.write((byte) s.charAt(i));
        }
    }
}
