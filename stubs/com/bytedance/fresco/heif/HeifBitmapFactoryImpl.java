/* Stand-in for the Fresco fork's HEIF decoder (com.bytedance.fresco.heif.HeifBitmapFactoryImpl): the platform decoder, which reads HEIF from Android 9 on. */
package com.bytedance.fresco.heif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.facebook.common.heif.HeifBitmapFactory;

import java.io.InputStream;

/** Decodes HEIF (and anything else the platform knows) with BitmapFactory; null when it cannot. */
public class HeifBitmapFactoryImpl implements HeifBitmapFactory {

    @Override
    public Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        return is == null ? null : BitmapFactory.decodeStream(is, outPadding, opts);
    }

    @Override
    public Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, offset, length, opts);
    }
}
