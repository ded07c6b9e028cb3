/*
 * Wraps a controller listener so that every callback reaches it, when one was given, while also
 * driving the image's first-frame trace. The trace is started on submit and stopped when the final
 * image is set or loading fails. The context is held only weakly, so the proxy never keeps it
 * alive; once it is collected, stopTrace receives null and records the network state as none.
 */
package com.ss.android.image.event;

import android.content.Context;
import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.BaseControllerListener;
import com.ss.android.image.Image;

import java.lang.ref.WeakReference;

public class TTControllerListenerProxy<INFO> extends BaseControllerListener<INFO> {

    private WeakReference<Context> weakRef = null;

    private BaseControllerListener<INFO> originListener = null;

    private Image mImage;

    /**
     * listener may be null; every forwarding method checks for that before calling it.
     */
    public TTControllerListenerProxy(Context ctx, BaseControllerListener listener, Image resource) {
        weakRef = new WeakReference<>(ctx);
        originListener = listener;
        mImage = resource;
    }

    @Override
    public void onSubmit(String id, Object callerContext) {
        if (originListener != null) {
            originListener.onSubmit(id, callerContext);
        }
        // The wrapped listener runs first, then the trace starts. startTrace does nothing unless
        // tracing is enabled through setOpenSystraceInSetting.
        TTImageSystraceMonitor.getInstance().startTrace(mImage);
    }

    @Override
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
        if (originListener != null) {
            originListener.onFinalImageSet(id, imageInfo, animatable);
        }
        // succ and fail become the result field of the logged trace. Intermediate images and
        // release neither start nor stop the trace.
        TTImageSystraceMonitor.getInstance().stopTrace(weakRef.get(), mImage, "succ");
    }

    @Override
    public void onIntermediateImageSet(String id, INFO imageInfo) {
        if (originListener != null) {
            originListener.onIntermediateImageSet(id, imageInfo);
        }
    }

    @Override
    public void onIntermediateImageFailed(String id, Throwable throwable) {
        if (originListener != null) {
            originListener.onIntermediateImageFailed(id, throwable);
        }
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        if (originListener != null) {
            originListener.onFailure(id, throwable);
        }
        TTImageSystraceMonitor.getInstance().stopTrace(weakRef.get(), mImage, "fail");
    }

    @Override
    public void onRelease(String id) {
        if (originListener != null) {
            originListener.onRelease(id);
        }
    }

}
