/*
 * An ImageView that remembers the resource ids behind its android:src and android:background and
 * reloads them whenever the app's default night mode changes, so the current Resources supply each
 * value again. It learns of changes in two ways: a NightModeChangedEvent from MessageBus while it
 * is attached and visible, and a comparison with the recorded mode each time it is attached or
 * becomes visible, which covers changes made while it was unregistered. Code that changes the
 * image should go through setImageResource or setImageResourceId so the id is recorded.
 */
package com.ss.android.article.base.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.ss.android.messagebus.MessageBus;
import com.ss.android.messagebus.Subscriber;
import com.ss.android.night.NightModeChangedEvent;

/**
 * 使用时,在XML中指定background和src的值,并在代码中处理月光模式下将背景和图片的切换
 */
public class NightModeImageView extends AppCompatImageView {
    private static final String TAG = NightModeImageView.class.getSimpleName();
    private static final String ANDROID_XMLNS = "http://schemas.android.com/apk/res/android";
    /**
     * Resource ids to reload on a mode switch; 0 means none was given or the XML value was a
     * literal rather than a resource reference.
     */
    private int mImageSrcResId;
    private int mBackgroundResId;

    /**
     * Mode last applied to this view; only MODE_NIGHT_YES counts as night, so any other default
     * night mode is treated as day.
     */
    private boolean mNightMode;

    public NightModeImageView(Context context) {
        this(context, null);
    }

    public NightModeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightModeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (null != attrs) {
            // getAttributeResourceValue returns the supplied default, here 0, when the attribute
            // is absent or is not a resource reference.
            mImageSrcResId = attrs.getAttributeResourceValue(ANDROID_XMLNS, "src", mImageSrcResId);
            mBackgroundResId = attrs.getAttributeResourceValue(ANDROID_XMLNS, "background", mBackgroundResId);
        }
        init();
    }

    private void init() {
        final int nightMode = AppCompatDelegate.getDefaultNightMode();
        mNightMode = nightMode == AppCompatDelegate.MODE_NIGHT_YES;
    }

    /**
     * xml中和coder中都取消了setBackgroundDrawable(Drawable d)接口
     */
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    @Override
    @Deprecated
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }

    /**
     * A zero id clears the background instead of being ignored, and the id is not recorded, so
     * mode switches keep using mBackgroundResId.
     */
    public void setBackgroundRes(@DrawableRes int resId) {
        Drawable background = null;
        if (0 != resId) {
            background = getResources().getDrawable(resId);
        }
        super.setBackgroundDrawable(background);
    }

    /**
     * xml中和coder中都取消了setBackgroundColor(int color)接口
     */
    @Override
    @Deprecated
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }

    public void setBackgroundColorRes(@ColorRes int colorResId) {
        if (0 != colorResId) {
            super.setBackgroundColor(getResources().getColor(colorResId));
        }
    }

    /**
     * xml中和coder中都取消了setImageDrawable(Drawable drawable)接口
     */
    @Override
    @Deprecated
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    /**
     * xml中和coder中都取消了setImageResource(@DrawableRes int srcResId)接口
     */
    @Override
    @Deprecated
    public void setImageResource(@DrawableRes int srcResId) {
        mImageSrcResId = srcResId;
        super.setImageResource(mImageSrcResId);
    }

    /**
     * Records the id even when it is 0; in that case the current drawable is left as it is, and
     * later mode switches do not touch the image.
     */
    public void setImageResourceId(@DrawableRes int srcResId) {
        mImageSrcResId = srcResId;
        if (0 != mImageSrcResId) {
            super.setImageDrawable(getResources().getDrawable(srcResId));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MessageBus.getInstance().register(this);
        adjustNightModeIfNeed();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageBus.getInstance().unregister(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            MessageBus.getInstance().register(this);
            adjustNightModeIfNeed();
        } else {
            // While hidden the view receives no events; adjustNightModeIfNeed catches up when it
            // becomes visible again.
            MessageBus.getInstance().unregister(this);
        }
    }

    private void adjustNightModeIfNeed() {
        boolean nightMode = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        // Reloads only when the mode actually differs; e.g. night mode set while detached leaves
        // the recorded value false and the current one true, so resources are reloaded once.
        if (nightMode != mNightMode) {
            mNightMode = nightMode;
            onNightModeChanged(mNightMode);
        }
    }

    @Subscriber
    public void onNightModeChanged(NightModeChangedEvent event) {
        onNightModeChanged(event.isNightMode);
    }

    private void onNightModeChanged(boolean nightMode) {
        mNightMode = nightMode;
        // A ColorDrawable background means mBackgroundResId is read as a color resource; any other
        // non-null background is reloaded as a drawable, and a null background stays empty.
        if (getBackground() instanceof ColorDrawable) {
            setBackgroundColorRes(mBackgroundResId);
        } else if (null != getBackground() && 0 != mBackgroundResId) {
            setBackgroundRes(mBackgroundResId);
        }
        if (0 != mImageSrcResId) {
            setImageResourceId(mImageSrcResId);
        }
    }
}
