package com.bytedance.article.baseapp.app.slideback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * AppCompat activity that can be closed by sliding it to the right: a drag that starts at the left
 * edge moves the content with the finger; released past a third of the width (or flung right) the
 * content slides out and the activity finishes, otherwise it springs back. Sliding is on unless
 * {@link #setSlideable} turns it off.
 */
public abstract class AbsSlideBackActivity extends AppCompatActivity {
    private static final float EDGE_DP = 24f;
    private static final float FLING_DP_PER_S = 1000f;

    private boolean mSlideable = true;
    private boolean mDestroyed;
    private boolean mNightMode;

    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private long mDownTime;
    private android.graphics.drawable.Drawable mDecorBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDestroyed = false;
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    public void setSlideable(boolean slideable) {
        mSlideable = slideable;
        if (!slideable) {
            mTracking = false;
            mDragging = false;
        }
    }

    public boolean isSlideable() {
        return mSlideable;
    }

    /** Views may be touched only until the activity is finishing or destroyed. */
    public boolean isViewValid() {
        return !mDestroyed && !isFinishing();
    }

    /**
     * Called with the current mode (subclasses restyle); the scrim shown behind a page being slid
     * away follows it.
     */
    public void onNightModeChanged(boolean night) {
        mNightMode = night;
    }

    protected boolean isNightMode() {
        return mNightMode;
    }

    private View slideView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mSlideable || slideView() == null) {
            return super.dispatchTouchEvent(ev);
        }
        final float density = getResources().getDisplayMetrics().density;
        final View content = slideView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = ev.getX() <= EDGE_DP * density;
                mDragging = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownTime = ev.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    float dx = ev.getX() - mDownX;
                    float dy = Math.abs(ev.getY() - mDownY);
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    if (!mDragging && dx > slop && dx > dy) {
                        mDragging = true;
                        mDecorBackground = getWindow().getDecorView().getBackground();
                        // The views below lose the gesture once the page starts moving.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (mDragging) {
                        content.setTranslationX(Math.max(0f, dx));
                        updateScrim(content);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mTracking = false;
                    float dx = Math.max(0f, ev.getX() - mDownX);
                    long dt = Math.max(1, ev.getEventTime() - mDownTime);
                    float speed = dx * 1000f / dt / density;
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (dx > content.getWidth() / 3f || speed > FLING_DP_PER_S);
                    settle(content, close);
                    return true;
                }
                mTracking = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Darkens the window behind the moving page, fading as the page leaves. */
    private void updateScrim(View content) {
        int width = Math.max(1, content.getWidth());
        float left = 1f - Math.min(1f, content.getTranslationX() / width);
        int alpha = (int) ((mNightMode ? 0xCC : 0x66) * left);
        getWindow().getDecorView().setBackgroundColor(alpha << 24);
    }

    private void settle(View content, final boolean close) {
        content.animate().cancel();
        content.animate()
                .translationX(close ? content.getWidth() : 0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (close) {
                            onSlideBackFinish();
                        } else {
                            getWindow().getDecorView().setBackground(mDecorBackground);
                        }
                    }
                })
                .start();
    }

    /** The page was slid out: finish without another transition. */
    protected void onSlideBackFinish() {
        if (!isFinishing()) {
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
