/*
 * Extends AsyncImageView so that the controller listener given to setImage, setImageURI or
 * setImageForLocal is wrapped in one ControllerListenerWrapper, which times the image request and
 * reports trace data through ImageTraceManager. The view records when it is attached, and at
 * detach it computes how long it stayed attached. It writes both into the business data that the
 * wrapper holds. The wrapper stores the request on submit; when that same request finishes, fails
 * or is released, it fills in network time, file size and image type and reports once. The view
 * keeps the wrapper only weakly and reuses it, swapping the inner listener on each call.
 */
package com.ss.android.image;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.CollectionUtils;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.TTGenericDraweeHierarchy;
import com.ss.android.image.event.ImageTraceManager;

import java.lang.ref.WeakReference;

/**
 * <p>
 * An image view that has the same interface with AsyncImageView. You can use always this class instead of AsyncImageView,
 * and you also can add Image request infomation with a BusinessImageView
 */
public class BusinessAsyncImageView extends AsyncImageView {

    private static final String TAG = "BusinessAsyncImageView";

    public BusinessAsyncImageView(Context context) {
        super(context);
    }

    public BusinessAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BusinessAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BusinessAsyncImageView(Context context, TTGenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * Held weakly, so once nothing else references the wrapper, getWrapper builds a fresh one and
     * any business data the old one carried is gone.
     */
    private WeakReference<ControllerListenerWrapper> wrapperWeakReference;

    /**
     * Returns the business data of the current wrapper, or null when none was set or the wrapper
     * has been collected.
     */
    private ImageTraceManager.ImageTraceBusinessData getBusinessData() {
        if (wrapperWeakReference != null) {
            ControllerListenerWrapper listener = wrapperWeakReference.get();
            if (listener != null) {
                return listener.data;
            }
        }
        return null;
    }

    /**
     * Elapsed-realtime milliseconds of the last onAttach; 0 means the view has not been attached
     * since the last detach.
     */
    private long attachTime = 0;

    @Override
    protected void onAttach() {
        super.onAttach();
        attachTime = SystemClock.elapsedRealtime();
        ImageTraceManager.ImageTraceBusinessData data = getBusinessData();
        if (data != null) {
            // Only fills an unset time, so the first attach seen by this data is kept.
            if (data.attachTime <= 0) {
                data.attachTime = attachTime;
            }
        }
    }

    @Override
    protected void onDetach() {
        ImageTraceManager.ImageTraceBusinessData data = getBusinessData();

        // Skips timing when there is no data or either attach time is missing, but still resets
        // attachTime and calls super.
        if (data == null || attachTime <= 0 || data.attachTime <= 0) {
            attachTime = 0;
            super.onDetach();
            return;
        }
        data.detachTime = SystemClock.elapsedRealtime();
        // Measured from this view's own attach, not from data.attachTime; for example, attach at
        // 10000 ms and detach at 10450 ms gives 450, which passes the wrapper's 300 ms check.
        data.resumeCostTime = data.detachTime - attachTime;
        attachTime = 0;
        super.onDetach();
    }

    @Override
    protected void setImageURI(Uri uri, @Nullable Object callerContext, BaseControllerListener listener) {
        // Passing null data keeps whatever business data the reused wrapper already holds.
        super.setImageURI(uri, callerContext, getWrapper(listener, null));
    }

    @Override
    protected void setImageForLocal(Image image, int isPortrait,
                                    int mediaFlag, BaseControllerListener listener) {
        super.setImageForLocal(image, isPortrait, mediaFlag, getWrapper(listener, null));
    }

    @Override
    public void setImage(Image image, BaseControllerListener listener) {
        if (image != null) {
            // Only this path supplies business data, taken from the Image.
            super.setImage(image, getWrapper(listener, image.getImageTraceBusinessData()));
        } else {
            // With no image, the listener is passed unwrapped and the wrapper is left untouched.
            super.setImage(image, listener);
        }
    }


    /**
     * Returns this view's single wrapper, creating it if needed, points it at the new listener,
     * and attaches data when data is given.
     */
    private BaseControllerListener getWrapper(BaseControllerListener baseControllerListener, ImageTraceManager.ImageTraceBusinessData data) {
        //业务数据还没有 attachTime 时，补上当前视图的 attachTime
        if (data != null) {
            if (data.attachTime <= 0 && attachTime > 0) {
                data.attachTime = attachTime;
            }
        }
        ControllerListenerWrapper listener;
        if (wrapperWeakReference == null
                || wrapperWeakReference.get() == null) {
            listener = new ControllerListenerWrapper(baseControllerListener);
            wrapperWeakReference = new WeakReference<>(listener);
        } else {
            listener = wrapperWeakReference.get();
            // Because the wrapper is reused, only the latest listener receives forwarded
            // callbacks; the previous one stops hearing from it.
            listener.listener = baseControllerListener;
        }
        // updateBusinessData ignores null, so a call without data leaves the previous record in
        // place.
        listener.updateBusinessData(data);
        return listener;
    }


    /**
     * Does its own bookkeeping and then forwards each callback to the wrapped listener; reporting
     * needs an earlier submit whose id matches.
     */
    private static class ControllerListenerWrapper extends BaseControllerListener {

        BaseControllerListener listener;
        /**
         * Pending trace record; set to null once a matching request ends, so the same record is
         * not reported twice.
         */
        private ImageTraceManager.ImageTraceBusinessData data;
        /**
         * Request captured in onSubmit; cleared at the end of the next final-image, failure or
         * release callback, whatever its id.
         */
        ImageTraceManager.ImageRequestData imageRequestData = null;


        public ControllerListenerWrapper(BaseControllerListener listener) {
            this.listener = listener;
        }

        public void updateBusinessData(ImageTraceManager.ImageTraceBusinessData data) {
            if (data != null) {
                this.data = data;
            }
        }

        @Override
        public void onSubmit(String id, Object callerContext) {
            long submitTime = SystemClock.elapsedRealtime();
            // Kept only when parsing succeeds, so a submit without usable caller data leaves the
            // older request in place.
            ImageTraceManager.ImageRequestData imageRequestData = parseImageRequestData(id, submitTime, callerContext);
            if (imageRequestData != null) {
                this.imageRequestData = imageRequestData;
            }
            if (listener != null) {
                listener.onSubmit(id, callerContext);
            }
        }

        /**
         * Yields data only for a non-empty id and a TTNewCallerContext with at least one URL;
         * every other case returns null.
         */
        private static ImageTraceManager.ImageRequestData parseImageRequestData(String id, long submitTime, Object callerContext) {
            if (callerContext != null && !StringUtils.isEmpty(id)) {

                if (callerContext instanceof TTNewCallerContext) {
                    TTNewCallerContext callerContextInfo = (TTNewCallerContext) callerContext;
                    if (CollectionUtils.isEmpty(callerContextInfo.mUrls)) {
                        return null;
                    }
                    return new ImageTraceManager.ImageRequestData(id, callerContextInfo.mUrls, submitTime, callerContextInfo);

                }

            }
            return null;
        }

        @Override
        public void onFinalImageSet(String id,
                                    Object callerContext, Animatable anim) {

            if (imageRequestData != null) {
                if (imageRequestData.requestId.equals(id)) {
                    ImageTraceManager.ImageTraceBusinessData data = this.data;
                    if (data != null) {
                        // The record is consumed once the id matches, an attach time exists and
                        // data.urls contains the request's first URL, even when nothing ends up
                        // reported below.
                        if (data.attachTime > 0 && data.urls.contains(imageRequestData.urls.get(0))) {
                            this.data = null;
                            // Images that were not downloaded over the network are not reported.
                            if (imageRequestData.isNetworkDownload()) {
                                // costTime is the current elapsed time, not a duration; the
                                // durations below subtract from it.
                                long costTime = SystemClock.elapsedRealtime();
                                // The view was detached after attaching, so the report is sent
                                // only if the view stayed attached more than 300 ms, using the
                                // resumeCostTime that onDetach set.
                                if (data.detachTime > data.attachTime) {
                                    if (data.resumeCostTime > 300) {
                                        data.showInScreen = true;
                                        data.networkCostTime = costTime - imageRequestData.submitTime;
                                        data.fileSize = imageRequestData.getFileSize();
                                        data.imageType = imageRequestData.getImageType();
                                        ImageTraceManager.getInstance().reportData(data);
                                    }
                                } else {
                                    // Still attached, so the time on screen runs until now; for
                                    // example, attached at 2000 ms, submitted at 2100 ms and set
                                    // at 2900 ms gives resumeCostTime 900 and networkCostTime 800.
                                    data.showInScreen = true;
                                    data.resumeCostTime = costTime - data.attachTime;
                                    data.networkCostTime = costTime - imageRequestData.submitTime;
                                    data.fileSize = imageRequestData.getFileSize();
                                    data.imageType = imageRequestData.getImageType();
                                    ImageTraceManager.getInstance().reportData(data);
                                }

                            }

                        }
                    }
                }
                // Cleared for any result, matching or not, so later callbacks for this request
                // report nothing.
                imageRequestData = null;
            }
            if (listener != null) {
                listener.onFinalImageSet(id, callerContext, anim);
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            // Same matching rules as onFinalImageSet, except that any source counts and
            // showInScreen is false.
            if (imageRequestData != null) {
                if (imageRequestData.requestId.equals(id)) {
                    ImageTraceManager.ImageTraceBusinessData data = this.data;
                    if (data != null) {
                        if (data.attachTime > 0 && data.urls.contains(imageRequestData.urls.get(0))) {
                            this.data = null;
                            data.showInScreen = false;
                            long costTime = SystemClock.elapsedRealtime();
                            // The same 300 ms rule applies to views that were already detached.
                            if (data.detachTime > data.attachTime) {
                                if (data.resumeCostTime > 300) {
                                    data.networkCostTime = costTime - imageRequestData.submitTime;
                                    data.fileSize = imageRequestData.getFileSize();
                                    data.imageType = imageRequestData.getImageType();
                                    ImageTraceManager.getInstance().reportData(data);
                                }
                            } else {
                                data.resumeCostTime = costTime - data.attachTime;
                                data.networkCostTime = costTime - imageRequestData.submitTime;
                                data.fileSize = imageRequestData.getFileSize();
                                data.imageType = imageRequestData.getImageType();
                                ImageTraceManager.getInstance().reportData(data);
                            }
                        }
                    }
                }
                imageRequestData = null;
            }
            if (listener != null) {
                listener.onFailure(id, throwable);
            }
        }

        /**
         * Intermediate callbacks are forwarded without touching trace state.
         */
        @Override
        public void onIntermediateImageSet(String id, Object callerContext) {
            if (listener != null) {
                listener.onIntermediateImageSet(id, callerContext);
            }
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {
            if (listener != null) {
                listener.onIntermediateImageFailed(id, throwable);
            }
        }

        @Override
        public void onRelease(String id) {
            // Mirrors onFailure; because the other end callbacks clear imageRequestData, this
            // reports only when neither a final image nor a failure arrived since the submit.
            if (imageRequestData != null) {
                if (imageRequestData.requestId.equals(id)) {
                    ImageTraceManager.ImageTraceBusinessData data = this.data;
                    if (data != null) {
                        if (data.attachTime > 0 && data.urls.contains(imageRequestData.urls.get(0))) {
                            this.data = null;
                            data.showInScreen = false;
                            long costTime = SystemClock.elapsedRealtime();
                            if (data.detachTime > data.attachTime) {
                                if (data.resumeCostTime > 300) {
                                    data.networkCostTime = costTime - imageRequestData.submitTime;
                                    data.fileSize = imageRequestData.getFileSize();
                                    data.imageType = imageRequestData.getImageType();
                                    ImageTraceManager.getInstance().reportData(data);
                                }
                            } else {
                                data.resumeCostTime = costTime - data.attachTime;
                                data.networkCostTime = costTime - imageRequestData.submitTime;
                                data.fileSize = imageRequestData.getFileSize();
                                data.imageType = imageRequestData.getImageType();
                                ImageTraceManager.getInstance().reportData(data);
                            }
                        }
                    }
                }
                imageRequestData = null;
            }
            if (listener != null) {
                listener.onRelease(id);
            }
        }
    }

}
