/*
 * Plain stand-in for the Fresco fork's HEIF decoder (com.bytedance.fresco.heif.HeifBitmapFactoryImpl),
 * with no HEIF decoder of its own: it hands the bytes to the platform's BitmapFactory, which reads
 * HEIF on a device from Android 9 on (the phone's codec). This host's platform decoder (Robolectric's
 * native graphics: PNG, JPEG, WebP, GIF) has no HEIF codec, so here a HEIF image decodes to null.
 */
package com.bytedance.fresco.heif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.facebook.common.heif.HeifBitmapFactory;

import java.io.InputStream;

/** Decodes with BitmapFactory whatever the platform knows (HEIF on a device from Android 9); null when it cannot. */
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
