/*
 * Both calls run asynchronously: each looks up the host image service in VesselServiceRegistry,
 * reads the url and answers through the callback with either an error or a map. preload hands the
 * load to the host with the url as its key, so a later release with the same url names the same
 * entry.
 */
package com.bytedance.flutter.vessel.component.image;

import android.graphics.Bitmap;

import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostImageService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Image work for the Dart side through the host image service: preload fetches an image into the
 * host's cache and answers its size; release lets it go.
 */
public class VLImageBridge extends BridgeModule {

    @SubMethod(isAsync = true)
    public void preload(IBridgeContext context, String method, JsonObject params, final Calls.RCallBack<Map> callback) {
        IHostImageService service = VesselServiceRegistry.getService(IHostImageService.class);
        // With no host service registered, the call fails at once through the callback instead of
        // throwing.
        if (service == null) {
            callback.onError(new VesselRuntimeException("宿主未实现该接口"));
            return;
        }
        final String url = GsonUtils.getString(params, "url", null);
        if (url == null) {
            callback.onError(new IllegalArgumentException("invalid params in [url]"));
            return;
        }
        // Missing size fields become 0 and a missing scale becomes 1; a field that is present but
        // not a number makes the Gson getter throw.
        int width = params.has("width") ? params.get("width").getAsInt() : 0;
        int height = params.has("height") ? params.get("height").getAsInt() : 0;
        float scale = params.has("scale") ? params.get("scale").getAsFloat() : 1f;
        // The url goes in twice, as the source and as the key, which is why release needs only the
        // url.
        service.load(url, width, height, scale, new LoadCallback() {
            @Override
            public void onLoadSuccess(String loadedUrl, Bitmap bitmap) {
                Map<String, Object> result = new HashMap<>();
                result.put("url", loadedUrl);
                // A success without a bitmap still resolves, with width and height 0; a 300x200
                // bitmap gives width 300 and height 200.
                result.put("width", bitmap == null ? 0 : bitmap.getWidth());
                result.put("height", bitmap == null ? 0 : bitmap.getHeight());
                callback.onResult(result);
            }

            @Override
            public void onLoadFail(String failedUrl) {
                // The url is put in the message so the Dart side can tell which preload failed.
                callback.onError(new VesselRuntimeException("image load failed: " + failedUrl));
            }
        }, url);
    }

    @SubMethod(isAsync = true)
    public void release(IBridgeContext context, String method, JsonObject params, Calls.RCallBack<Map> callback) {
        IHostImageService service = VesselServiceRegistry.getService(IHostImageService.class);
        if (service == null) {
            callback.onError(new VesselRuntimeException("宿主未实现该接口"));
            return;
        }
        String url = GsonUtils.getString(params, "url", null);
        if (url == null) {
            callback.onError(new IllegalArgumentException("invalid params in [url]"));
            return;
        }
        service.release(url);
        // Answers an empty map as soon as service.release returns.
        callback.onResult(new HashMap());
    }
}
