/*
 * Feeds image request pipeline events into the shared TTImageSystraceMonitor, so that pipeline
 * request ids can be tied to open first-frame traces. Request start, success, failure,
 * cancellation and successful producer finishes are forwarded unchanged. Every other producer
 * callback does nothing.
 */
package com.ss.android.image.event;

import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Map;

public class TTImageSystraceRequestListener implements RequestListener {

    @Override
    public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
        // Records the request id against the source URI path, but only while some trace is open.
        TTImageSystraceMonitor.getInstance().onRequestStart(request, callerContext, requestId, isPrefetch);
    }

    @Override
    public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
        // Success, failure and cancellation each drop only the request id mapping; the trace
        // itself is closed through the controller listener's stopTrace.
        TTImageSystraceMonitor.getInstance().onRequestSuccess(request, requestId, isPrefetch);
    }

    @Override
    public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
        TTImageSystraceMonitor.getInstance().onRequestFailure(request, requestId, throwable, isPrefetch);
    }

    @Override
    public void onRequestCancellation(String requestId) {
        TTImageSystraceMonitor.getInstance().onRequestCancellation(requestId);
    }

    @Override
    public void onProducerStart(String requestId, String producerName) {

    }

    @Override
    public void onProducerEvent(String requestId, String producerName, String eventName) {

    }

    @Override
    public void onProducerFinishWithSuccess(String requestId, String producerName, Map<String, String> extraMap) {
        // The only producer event that is forwarded. Its extra map may carry cached_value_found,
        // which marks the open trace as cached.
        TTImageSystraceMonitor.getInstance().onProducerFinishWithSuccess(requestId, producerName, extraMap);
    }

    @Override
    public void onProducerFinishWithFailure(String requestId, String producerName, Throwable throwable, Map<String, String> extraMap) {

    }

    @Override
    public void onProducerFinishWithCancellation(String requestId, String producerName, Map<String, String> extraMap) {

    }

    @Override
    public boolean requiresExtraMap(String requestId) {
        // Asks for extra maps on every request, which makes the cached_value_found check possible.
        return true;
    }

    @Override
    public void onUltimateProducerReached(String requestId, String producerName, boolean successful) {

    }
}
