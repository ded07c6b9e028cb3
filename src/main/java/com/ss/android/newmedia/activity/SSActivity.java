/*
 * Slide-back activity that adds per-intent enter and exit animations, lazily created popup toasts
 * and theme adjustment. onCreate reads two intent extras. The override flag decides whether
 * ActivityTransUtils plays the enter animation in onCreate and the exit animation in finish. The
 * type selects which animation plays, unless a subclass already set one. Toast calls are dropped
 * while isViewValid is false; otherwise they share one PopupToast that is created on first use and
 * released in onDestroy. setTheme records the first theme id and may apply an adjusted one
 * instead.
 */
package com.ss.android.newmedia.activity;

import android.os.Bundle;

import com.bytedance.article.baseapp.app.slideback.AbsSlideBackActivity;
import com.bytedance.common.utility.ICustomToast;
import com.ss.android.newmedia.app.ActivityTransUtils;
import com.ss.android.newmedia.app.PopupToast;
import com.ss.android.theme.ThemeCompat;
import com.ss.android.theme.ThemeConfig;
import com.ss.android.theme.ThemeUtils;

public class SSActivity extends AbsSlideBackActivity implements ICustomToast, ThemeUtils.ITheme {

    public static final String ACTIVITY_TRANS_TYPE = "activity_trans_type";            // 扩展跳转动画type
    public static final String OVERRIDE_ACTIVITY_TRANS = "delay_override_activity_trans";   //是否重写动画

    /**
     * Zero means unset, and only then is the intent's type read; a nonzero value set before
     * onCreate is kept.
     */
    protected int mActivityAnimType = 0;
    protected boolean mIsOverrideAnimation = false;
    private PopupToast mCustomToast;

    /**
     * -1 means no theme is recorded yet. While adjustment is needed, the first non-negative id
     * passed to setTheme is kept here.
     */
    private int mOriginTheme = -1;
    private int mCurTheme = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Slide-back is off by default here; BaseActivity.onCreateHook turns it back on from
        // useSwipe after this onCreate runs.
        setSlideable(false);
        super.onCreate(savedInstanceState);
        mIsOverrideAnimation = getIntent().getBooleanExtra(OVERRIDE_ACTIVITY_TRANS, false);
        if (mActivityAnimType == 0) {
            mActivityAnimType = getIntent().getIntExtra(ACTIVITY_TRANS_TYPE, 0);
        }
        if (!mIsOverrideAnimation) {
            ActivityTransUtils.startActivityAnim(this, mActivityAnimType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling the parent's handler directly skips this class's override, so resuming pushes
        // the night flag without running ThemeUtils.setTheme.
        super.onNightModeChanged(ThemeConfig.isNightModeToggled());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomToast != null) {
            mCustomToast.onDestroy();
        }
    }

    /**
     * Applies a transition through the platform method, bypassing the empty override below.
     */
    public void superOverridePendingTransition(int inAnim, int outAnim) {
        super.overridePendingTransition(inAnim, outAnim);
    }

    // Transitions are ignored here; use superOverridePendingTransition to apply one.
    @Override
    public void overridePendingTransition(int inAnim, int outAnim) {
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation runs after super.finish, unless the starting intent asked to override
        // animations.
        if (!mIsOverrideAnimation) {
            ActivityTransUtils.finishActivityAnim(this, mActivityAnimType);
        }
    }

    @Override
    public void showCustomToast(String text) {
        // Each show method returns silently while isViewValid() is false; otherwise it builds the
        // shared popup on first use and delegates to it.
        if (!isViewValid()) {
            return;
        }
        ensureCustomToast();
        mCustomToast.showToast(text);
    }

    @Override
    public void showCustomLongToast(int imgResId, String text) {
        if (!isViewValid()) {
            return;
        }
        ensureCustomToast();
        mCustomToast.showLongToast(imgResId, text);
    }

    @Override
    public void showCustomToast(String text, int drawableId, int duration) {
        if (!isViewValid()) {
            return;
        }
        ensureCustomToast();
        mCustomToast.showToast(text, drawableId, duration);
    }

    @Override
    public void showCustomToast(int imgResId, String text) {
        if (!isViewValid()) {
            return;
        }
        ensureCustomToast();
        mCustomToast.showToast(imgResId, text);
    }

    @Override
    public void showCustomToast(int imgResId, String text, int drawableId, int duration) {
        if (!isViewValid()) {
            return;
        }
        ensureCustomToast();
        mCustomToast.showToast(imgResId, text, drawableId, duration);
    }

    private void ensureCustomToast() {
        if (mCustomToast == null) {
            mCustomToast = new PopupToast(this);
        }
    }

    @Override
    public void dismissCustomToast() {
        // Hiding does nothing if no toast was ever shown, so no popup is created just to dismiss
        // it.
        if (mCustomToast != null) {
            mCustomToast.hidePopupToast();
        }
    }

    // ThemeCompat

    @Override
    public int getOriginTheme() {
        return mOriginTheme;
    }

    @Override
    public void setTheme(int resId) {
        // When no adjustment is needed, the id passes straight through, negative ones included,
        // and mOriginTheme stays -1.
        if (!ThemeUtils.needAdjustTheme()) {
            super.setTheme(resId);
            return;
        }

        // With adjustment on, a negative id is ignored entirely and the current theme stays
        // applied.
        if (resId < 0) {
            return;
        } else if (mOriginTheme == -1) {
            mOriginTheme = resId;
        }

        // mCurTheme holds the adjusted id that is actually applied, while getOriginTheme still
        // reports the first id the caller passed.
        mCurTheme = ThemeCompat.adjustTheme(resId);
        super.setTheme(mCurTheme);
    }

    @Override
    public void onNightModeChanged(final boolean night) {
        super.onNightModeChanged(night);
        ThemeUtils.setTheme(this);
    }
}
