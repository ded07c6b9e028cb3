/* Stand-in for the Fresco fork's TTNet network fetcher (com.facebook.net.FrescoTTNetFetcher): plain HTTP(S) through Fresco's HttpURLConnection fetcher. */
package com.facebook.net;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads images for the pipeline and records, in the request's TTCallerContext, what the fork's
 * monitoring reads: whether the network was used ("is_request_network"), the sniffed format
 * ("image_type", the ImageFormat name, e.g. "GIF") and the byte count ("file_size").
 */
public class FrescoTTNetFetcher extends HttpUrlConnectionNetworkFetcher {

    public FrescoTTNetFetcher() {
        super();
    }

    @Override
    public void fetch(final FetchState fetchState, final Callback callback) {
        final TTCallerContext ctx = callerContext(fetchState);
        if (ctx != null) {
            ctx.addExtra("is_request_network", "true");
        }
        super.fetch(fetchState, new Callback() {
            @Override
            public void onResponse(InputStream response, int responseLength) throws IOException {
                InputStream in = response;
                if (ctx != null) {
                    in = new BufferedInputStream(response);
                    ImageFormat format = ImageFormatChecker.getImageFormat(in);
                    ctx.addExtra("image_type", format == null ? "unknown" : format.getName());
                }
                callback.onResponse(in, responseLength);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            @Override
            public void onCancellation() {
                callback.onCancellation();
            }
        });
    }

    @Override
    public void onFetchCompletion(FetchState fetchState, int byteSize) {
        TTCallerContext ctx = callerContext(fetchState);
        if (ctx != null) {
            ctx.addExtra("file_size", String.valueOf(byteSize));
        }
    }

    @Override
    public Map<String, String> getExtraMap(FetchState fetchState, int byteSize) {
        Map<String, String> map = new HashMap<>();
        map.put("file_size", String.valueOf(byteSize));
        return map;
    }

    private static TTCallerContext callerContext(FetchState fetchState) {
        Object ctx = fetchState.getContext().getCallerContext();
        return ctx instanceof TTCallerContext ? (TTCallerContext) ctx : null;
    }
}
