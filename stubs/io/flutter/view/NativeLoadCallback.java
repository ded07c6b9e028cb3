/* Stand-in for the Flutter engine (not the engine): answer of a host image load. */
package io.flutter.view;

import android.graphics.Bitmap;

public interface NativeLoadCallback {
    void onLoadSuccess(String url, Bitmap bitmap);

    void onLoadFail(String url);
}
