/*
 * Shows short messages in a popup window over one activity, reusing a single lazily built view.
 * Every showToast overload funnels into show, which fills the icon, text and background and
 * displays or updates the popup. show then re-arms one hide task on a main-thread handler.
 * onDestroy must be called with the activity so that no pending hide or show runs afterwards.
 */
package com.ss.android.newmedia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.R;

/**
 * A toast drawn as a popup over one activity: an optional icon above the text, centred on the
 * window, hidden again after its duration (ms; 0 or less means the short default). Showing a new
 * text replaces the one on screen.
 */
public class PopupToast {
    static final int DURATION_SHORT = 2000;
    static final int DURATION_LONG = 3500;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PopupWindow mPopup;
    private View mContent;
    private ImageView mIcon;
    private TextView mText;
    /**
     * A single shared task, so each show can cancel the previous pending hide with
     * removeCallbacks.
     */
    private final Runnable mHideTask = new Runnable() {
        @Override
        public void run() {
            hidePopupToast();
        }
    };

    public PopupToast(Activity activity) {
        mActivity = activity;
    }

    public void showToast(String text) {
        show(0, text, 0, DURATION_SHORT);
    }

    /**
     * Despite its name, drawableId is the popup background, not an icon.
     */
    public void showToast(String text, int drawableId, int duration) {
        show(0, text, drawableId, duration);
    }

    public void showToast(int imgResId, String text) {
        show(imgResId, text, 0, DURATION_SHORT);
    }

    public void showToast(int imgResId, String text, int drawableId, int duration) {
        show(imgResId, text, drawableId, duration);
    }

    public void showLongToast(int imgResId, String text) {
        show(imgResId, text, 0, DURATION_LONG);
    }

    public boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    /** The text on screen, or null when nothing is shown. */
    public CharSequence getShowingText() {
        // mText is non-null here, because isShowing implies ensureViews has already built the
        // popup.
        return isShowing() ? mText.getText() : null;
    }

    private void show(int imgResId, String text, int backgroundId, int duration) {
        // Empty text, or a missing or finishing activity, shows nothing and leaves any popup
        // already on screen as it is.
        if (mActivity == null || mActivity.isFinishing() || TextUtils.isEmpty(text)) {
            return;
        }
        ensureViews();
        if (imgResId != 0) {
            mIcon.setImageResource(imgResId);
            mIcon.setVisibility(View.VISIBLE);
        } else {
            mIcon.setVisibility(View.GONE);
        }
        mText.setText(text);
        // A zero background id falls back to the default toast background.
        mContent.setBackgroundResource(backgroundId != 0 ? backgroundId : R.drawable.popup_toast_bg);

        final View anchor = mActivity.getWindow().getDecorView();
        // The old hide is cancelled first, so the new text gets its full duration counted from
        // now. For example, a 2000 ms toast replaced after 1500 ms stays up another 2000 ms.
        mHandler.removeCallbacks(mHideTask);
        if (!mPopup.isShowing()) {
            if (anchor.getWindowToken() != null) {
                mPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            } else {
                // Not attached yet (called from onCreate): show once the window is there.
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time this runs, the activity may be finishing or another show may
                        // already have displayed the popup, so both are checked again.
                        if (!mActivity.isFinishing() && !mPopup.isShowing()) {
                            mPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                        }
                    }
                });
            }
        } else {
            // The popup is already up, so it is only re-laid out to fit the new text.
            mPopup.update();
        }
        // A non-positive duration, for example 0, becomes DURATION_SHORT (2000 ms).
        mHandler.postDelayed(mHideTask, duration > 0 ? duration : DURATION_SHORT);
    }

    private void ensureViews() {
        if (mPopup != null) {
            return;
        }
        mContent = LayoutInflater.from(mActivity).inflate(R.layout.popup_toast, null);
        mIcon = (ImageView) mContent.findViewById(R.id.toast_icon);
        mText = (TextView) mContent.findViewById(R.id.toast_text);
        mPopup = new PopupWindow(mContent, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The popup is built non-focusable and non-touchable, so it does not take input from the
        // activity underneath.
        mPopup.setTouchable(false);
    }

    public void hidePopupToast() {
        mHandler.removeCallbacks(mHideTask);
        if (mPopup != null && mPopup.isShowing()) {
            try {
                // Any exception from dismiss is swallowed, because the window may already be gone
                // with its activity.
                mPopup.dismiss();
            } catch (Exception ignored) {
                // the window may already be gone with its activity
            }
        }
    }

    public void onDestroy() {
        hidePopupToast();
        // Clears every callback on the handler, not just the hide task.
        mHandler.removeCallbacksAndMessages(null);
    }
}
