/*
 * A TextView that records the resource ids behind its android:textColor, android:background and
 * four compound drawables, and re-applies them when the default night mode changes, so the current
 * Resources resolve each id again. Like NightModeImageView, it reacts to NightModeChangedEvent
 * while attached and visible. It also compares the recorded mode with AppCompatDelegate when it is
 * attached or made visible again. setTextColorRes and setBackgroundResource update the recorded
 * ids, while setBackgroundColorRes and setCompoundDrawablesRes do not, so a switch reloads only
 * ids that came from XML or from those two setters.
 */
package com.ss.android.article.base.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.bytedance.common.utility.Logger;
import com.ss.android.messagebus.MessageBus;
import com.ss.android.messagebus.Subscriber;
import com.ss.android.night.NightModeChangedEvent;

/*
夜间模式切换时,根据XML中指定的TextView相关属性(包括background, textColor, drawableLeft,右，上，底部)重新设置
 */
public class NightModeTextView extends AppCompatTextView {
    private static final String TAG = NightModeTextView.class.getSimpleName();
    private static final String ANDROID_XMLNS = "http://schemas.android.com/apk/res/android";
    /**
     * Ids read from the XML attributes; 0 means the attribute was missing or held a literal value,
     * and such slots are skipped or left unchanged on a switch.
     */
    private int mTextColorRes;
    private int mDrawableLeftRes;
    private int mDrawableRightRes;
    private int mDrawableTopRes;
    private int mDrawableBottomRes;
    private int mBackgroundRes;

    /**
     * Only MODE_NIGHT_YES counts as night when comparing with AppCompatDelegate's default.
     */
    private boolean mNightMode;

    public NightModeTextView(Context context) {
        this(context, null);
    }

    public NightModeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightModeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (null != attrs) {
            mTextColorRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "textColor", mTextColorRes);
            Logger.d(TAG , mTextColorRes + " = mTextColorRes in ");
            mDrawableLeftRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "drawableLeft", mDrawableLeftRes);
            mDrawableRightRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "drawableRight", mDrawableRightRes);
            mDrawableTopRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "drawableTop", mDrawableTopRes);
            mDrawableBottomRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "drawableBottom", mDrawableBottomRes);
            mBackgroundRes = attrs.getAttributeResourceValue(ANDROID_XMLNS, "background", mBackgroundRes);
        }
        init();
    }

    private void init() {
        final int nightMode = AppCompatDelegate.getDefaultNightMode();
        mNightMode = nightMode == AppCompatDelegate.MODE_NIGHT_YES;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * xml中和coder中都取消了setTextColor(@ColorInt int color)接口
     */
    @Override
    @Deprecated
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(color);
    }

    /**
     * Loads a ColorStateList so that state-dependent colors survive the reload; 0 is not a valid
     * resource id, so onNightModeChanged checks it before calling.
     */
    public void setTextColorRes(@ColorRes int colorResId) {
        mTextColorRes = colorResId;
        ColorStateList colors = getResources().getColorStateList(mTextColorRes);
        super.setTextColor(colors);
    }

    /**
     * xml中和coder中都取消了TextView.setBackgroundColor(@ColorInt int color)接口
     */
    @Override
    @Deprecated
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }

    public void setBackgroundColorRes(@ColorRes int colorResId) {
        if (0 == colorResId) {
            return;
        }
        super.setBackgroundColor(getResources().getColor(colorResId));
    }

    /**
     * setBackgroundResource()不仅可以设置背景是普通图片，还可以设置背景是shape_rectangle等自定义形状
     */
    @Override
    public void setBackgroundResource(@DrawableRes int resid) {
        // The id is recorded even when it is 0, which stops later mode switches from reloading a
        // background, but a 0 does not clear the current background.
        mBackgroundRes = resid;
        if(resid != 0)
            super.setBackgroundResource(mBackgroundRes);
    }

    /**
     * xml中和coder中都取消了setCompoundDrawables(@Nullable Drawable left, @Nullable Drawable top,
     * @Nullable Drawable right, @Nullable Drawable bottom)接口
     */
    @Override
    @Deprecated
    public void setCompoundDrawables(@Nullable Drawable left, @Nullable Drawable top,
                                     @Nullable Drawable right, @Nullable Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * 设置指定的左/上/右/下DrawableResId, 若为0或指定DrawableResId的Drawable获取失败则使用原来的Drawable
     * 注意：原来如果有设置的Drawable, 设置之后都用设置DrawableResId的Drawable
     *
     * @param leftResId   若为0或指定DrawableResId, Drawable获取失败则使用原来LeftDrawable
     * @param topResId    若为0或指定DrawableResId, Drawable获取失败则使用原来TopDrawable
     * @param rightResId  若为0或指定DrawableResId, Drawable获取失败则使用原来RightDrawable
     * @param bottomResId 若为0或指定DrawableResId, Drawable获取失败则使用原来BottomDrawable
     */
    public void setCompoundDrawablesRes(@DrawableRes int leftResId, @DrawableRes int topResId,
                                        @DrawableRes int rightResId, @DrawableRes int bottomResId) {
        // getCompoundDrawables returns left, top, right and bottom in that order, which the
        // indices 0 to 3 below follow.
        Drawable[] oldDrawables = getCompoundDrawables();
        // For each side a 0 id keeps the current drawable, e.g. (icon, 0, 0, 0) swaps only the
        // left one; a side cannot be cleared through this method.
        Drawable leftDrawable = leftResId != 0 ? getResources().getDrawable(leftResId) : null;
        if (leftDrawable == null) {
            leftDrawable = oldDrawables[0];
        }
        Drawable topDrawable = topResId != 0 ? getResources().getDrawable(topResId) : null;
        if (topDrawable == null) {
            topDrawable = oldDrawables[1];
        }
        Drawable rightDrawable = rightResId != 0 ? getResources().getDrawable(rightResId) : null;
        if (rightDrawable == null) {
            rightDrawable = oldDrawables[2];
        }
        Drawable bottomDrawable = bottomResId != 0 ? getResources().getDrawable(bottomResId) : null;
        if (bottomDrawable == null) {
            bottomDrawable = oldDrawables[3];
        }
        // Intrinsic bounds size each drawable from its own dimensions, so reloaded drawables need
        // no explicit setBounds.
        super.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checks before registering, the reverse of NightModeImageView's order; either way the
        // view ends up current and subscribed.
        adjustNightModeIfNeed();
        MessageBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageBus.getInstance().unregister(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.d(TAG, "onVisibilityChanged()");
        if (visibility == View.VISIBLE) {
            MessageBus.getInstance().register(this);
            adjustNightModeIfNeed();
        } else {
            // Hidden views drop their subscription; the visible branch re-registers and runs
            // adjustNightModeIfNeed to catch up.
            MessageBus.getInstance().unregister(this);
        }
    }

    private void adjustNightModeIfNeed() {
        boolean nightMode = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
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
        Logger.d(TAG, "onNightModeChanged()");
        mNightMode = nightMode;

        // Text color is reloaded first as a ColorStateList, which keeps any state-specific colors.
        if (mTextColorRes != 0) {
            setTextColorRes(mTextColorRes);
        }

        // A ColorDrawable background means mBackgroundRes is read as a color; any other non-null
        // background is reloaded as a drawable, and a null background is left empty.
        if (mBackgroundRes != 0) {
            //getBackground:当前控件的背景，如果设置了背景色也是一个颜色对象，不是一个整型
            //background is a color
            if (getBackground() instanceof ColorDrawable) {
                //注意，setBackgroundColor()传入一个整型，要将颜色对象转为整型
                setBackgroundColor(getResources().getColor((mBackgroundRes)));
            } else if (getBackground() != null) {
                setBackgroundDrawable(getResources().getDrawable(mBackgroundRes));
            }
        }
        // 按记录的资源重新设置四周的Drawable
        setCompoundDrawablesRes(mDrawableLeftRes, mDrawableTopRes, mDrawableRightRes, mDrawableBottomRes);
    }
}
