/* Stand-in for the in-house utility library's BitmapUtils: bitmap decoding helpers. */
package com.bytedance.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {
    /**
     * Decodes a file, subsampled by powers of two so that neither side exceeds the given bounds
     * (a bound of 0 or less means no bound). Returns null when the file is missing or undecodable.
     */
    public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((maxWidth > 0 && opts.outWidth / sample > maxWidth)
                || (maxHeight > 0 && opts.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
