/*
 * Decodes bitmaps as BitmapFactory does, but sends HEIF data to a separate HEIF decoder. Each
 * public decode call forwards to a hook method. File paths and file descriptors are opened as
 * streams and fed to the stream hook, while byte arrays are format-checked through a temporary
 * stream and then decoded from the array itself. Non-HEIF input, or an exception during the check,
 * falls back to the platform BitmapFactory; a HEIF result is returned as is, even when null. The
 * HEIF decoder is one static instance created when the class loads.
 */
package com.ss.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import com.bytedance.fresco.heif.HeifBitmapFactoryImpl;
import com.facebook.common.heif.HeifBitmapFactory;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.ss.android.agilelogger.ALog;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TTBitmapFactoryHook {

    private static HeifBitmapFactory sHeifBitmapFactory;
    private static final String TAG = "TTBitmapFactoryHook";

    static {
        sHeifBitmapFactory = new HeifBitmapFactoryImpl();
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, Options opts) {
        return hookDecodeFileDescriptor(fd, outPadding, opts);
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, Options opts) {
        return hookDecodeStream(is, outPadding, opts);
    }

    public static Bitmap decodeFile(String pathName, Options opts) {
        return hookDecodeFile(pathName, opts);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options opts) {
        return hookDecodeByteArray(data, offset, length, opts);
    }

    /**
     * A null stream returns null without trying the fallback.
     */
    private static Bitmap hookDecodeStream(InputStream is, Rect outPadding, Options opts) {
        if (is == null) {
            ALog.e(TAG, "hookDecodeStream failed, invalid inputStream");
            return null;
        }

        try {
            // Reading the format consumes the header unless the stream can be reset.
            if (!is.markSupported()) is = new java.io.BufferedInputStream(is);
            // Get the image format from the input stream
            final ImageFormat imageFormat =
                    ImageFormatChecker.getImageFormat_WrapIOException(is);
            if (imageFormat == DefaultImageFormats.HEIF) {
                Bitmap bitmap = sHeifBitmapFactory.decodeStream(is, outPadding, opts);
                if (bitmap == null) {
                    ALog.e(TAG, "hookDecodeStream failed by decode");
                }
                return bitmap;
            }
        } catch (Exception e) {
            // Any exception from the format check or the HEIF decode lands here, and decoding is
            // retried with BitmapFactory on the same stream.
            e.printStackTrace();
            ALog.e(TAG, "hookDecodeByteArray exception, try use origin BitmapFactory");
        }

        return originalDecodeStream(is, outPadding, opts);
    }

    /**
     * Null or empty data returns null. The format check reads a separate stream over the array, so
     * the later array decode still starts at offset.
     */
    private static Bitmap hookDecodeByteArray(byte[] data, int offset, int length, Options opts) {
        if (data == null || data.length == 0) {
            ALog.e(TAG, "hookDecodeStream failed, invalid byte array");
            return null;
        }
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(data, offset, length);
            final ImageFormat imageFormat =
                    ImageFormatChecker.getImageFormat_WrapIOException(is);
            if (imageFormat == DefaultImageFormats.HEIF) {
                Bitmap bitmap = sHeifBitmapFactory.decodeByteArray(
                        data, offset, length, opts);
                if (bitmap == null) {
                    ALog.e(TAG, "hookDecodeByteArray failed by decode");
                }
                return bitmap;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            ALog.e(TAG, "hookDecodeByteArray exception, try use origin BitmapFactory");
        } finally {
            // The temporary stream is closed whether the HEIF path returned, threw or fell
            // through.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {

                }
            }
        }

        // Reached for non-HEIF data or after an exception in the check.
        return originalDecodeByteArray(data, offset, length, opts);

    }

    /**
     * outPadding is not forwarded, so callers get no padding back. fd stays open for the caller,
     * as with BitmapFactory.decodeFileDescriptor: closing the stream leaves it alone.
     */
    public static Bitmap hookDecodeFileDescriptor(FileDescriptor fd, Rect outPadding, Options opts) {
        InputStream is = null;
        try {
            is = new FileInputStream(fd) {
                @Override
                public void close() {
                    // fd belongs to the caller
                }
            };
            Bitmap bitmap = hookDecodeStream(is, null, opts);
            return bitmap;
        } catch (Exception e) {
            // An exception at this level, such as one from opening the stream or from the fallback
            // decode, returns null.
            e.printStackTrace();
            ALog.e(TAG, "hookDecodeFile exception by decode");
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A missing or unreadable path throws when the stream opens, which returns null; the finally
     * block closes the stream whatever the outcome.
     */
    public static Bitmap hookDecodeFile(String pathName, Options opts) {
        InputStream is = null;
        try {
            is = new FileInputStream(pathName);
            Bitmap bitmap = hookDecodeStream(is, null, opts);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            ALog.e(TAG, "hookDecodeFile exception by decode");
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Logs a null result but still returns it.
     */
    private static Bitmap originalDecodeStream(InputStream is, Rect outPadding, Options opts) {
        Bitmap bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
        if (bitmap == null) {
            ALog.e(TAG, "originalDecodeStream failed");
        }
        return bitmap;
    }

    private static Bitmap originalDecodeByteArray(byte[] data, int offset, int length,
            Options opts) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
        if (bitmap == null) {
            ALog.e(TAG, "originalDecodeByteArray failed");
        }
        return bitmap;
    }

}
