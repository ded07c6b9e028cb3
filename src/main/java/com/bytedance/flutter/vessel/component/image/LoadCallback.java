package com.bytedance.flutter.vessel.component.image;

import android.graphics.Bitmap;

/**
 * The outcome of one host image load, by url.
 */
public interface LoadCallback {
    void onLoadSuccess(String url, Bitmap bitmap);

    void onLoadFail(String url);
}
