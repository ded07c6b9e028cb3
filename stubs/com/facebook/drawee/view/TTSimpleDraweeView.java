/* Stand-in for the Fresco fork's view (com.facebook.drawee.view.TTSimpleDraweeView): a GenericDraweeView with the fork's calls, over Fresco 1.13. */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.TTGenericDraweeHierarchy;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;

/**
 * Like SimpleDraweeView: builds controllers with Fresco's controller builder (Fresco must be
 * initialised), and remembers the last requested URL so callers can skip repeats.
 */
public class TTSimpleDraweeView extends GenericDraweeView {
    private SimpleDraweeControllerBuilder mControllerBuilder;
    private String mLastRequestTag;

    public TTSimpleDraweeView(Context context) {
        super(context);
    }

    public TTSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TTSimpleDraweeView(Context context, TTGenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    @Override
    protected void inflateHierarchy(Context context, AttributeSet attrs) {
        setHierarchy(TTGenericDraweeHierarchy.inflate(context, attrs));
    }

    @Override
    public TTGenericDraweeHierarchy getHierarchy() {
        return (TTGenericDraweeHierarchy) super.getHierarchy();
    }

    protected SimpleDraweeControllerBuilder getControllerBuilder() {
        if (mControllerBuilder == null) {
            mControllerBuilder = Fresco.newDraweeControllerBuilder();
        }
        return mControllerBuilder;
    }

    public void setImageURI(Uri uri) {
        setImageURI(uri, null);
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString == null ? null : Uri.parse(uriString), null);
    }

    public void setImageURI(Uri uri, Object callerContext) {
        setController(getControllerBuilder().setCallerContext(callerContext).setUri(uri)
                .setOldController(getController()).build());
    }

    /** True when url is the one last requested on this view. */
    public boolean isRepeatRequest(String url) {
        return url != null && url.equals(mLastRequestTag);
    }

    public void setLastRequestTag(String url) {
        mLastRequestTag = url;
    }

    public String getLastRequestTag() {
        return mLastRequestTag;
    }
}
