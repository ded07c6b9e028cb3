/* Stand-in for the Fresco fork's bitmap-config strategy (com.facebook.imagepipeline.common.ImageDecodeBitmapConfigStrategy). */
package com.facebook.imagepipeline.common;

import android.graphics.Bitmap;

/**
 * Process-wide choice of the bitmap config for decoded images: DEFAULT keeps ARGB_8888,
 * MEMORY_AT_LEAST asks for the smallest config (RGB_565) where no alpha is needed.
 */
public final class ImageDecodeBitmapConfigStrategy {
    public static final int DEFAULT = 0;
    public static final int MEMORY_AT_LEAST = 1;

    private static volatile int sStrategy = DEFAULT;

    private ImageDecodeBitmapConfigStrategy() {
    }

    public static void setStrategy(int strategy) {
        sStrategy = strategy;
    }

    public static int getStrategy() {
        return sStrategy;
    }

    /** The config to decode with, given whether the image has transparency. */
    public static Bitmap.Config getBitmapConfig(boolean hasAlpha) {
        return sStrategy == MEMORY_AT_LEAST && !hasAlpha ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }
}
