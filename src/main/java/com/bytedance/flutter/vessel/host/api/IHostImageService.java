package com.bytedance.flutter.vessel.host.api;

import com.bytedance.flutter.vessel.component.image.LoadCallback;

/**
 * Host image loading for Flutter images: load by url at a size and scale, answer through the
 * callback, and release by the same key.
 */
public interface IHostImageService {
    void load(String url, int width, int height, float scale, LoadCallback callback, String key);

    void release(String key);
}
