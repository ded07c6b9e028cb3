/* Stand-in for the Fresco fork's HEIF decoder interface (com.facebook.common.heif.HeifBitmapFactory). */
package com.facebook.common.heif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

public interface HeifBitmapFactory {
    Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts);

    Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts);
}
