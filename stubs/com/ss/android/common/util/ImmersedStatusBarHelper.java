/*
 * Stand-in for the common library's ImmersedStatusBarHelper: an immersed status bar. When the
 * config names a colour, the window draws behind a transparent status bar and a fake bar view of
 * that colour (the night colour at night) is handed to the activity to put above its content.
 * Dark status-bar icons are asked for on a light bar by day. Without a colour the window keeps its
 * own status bar and there is no fake bar.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersedStatusBarHelper {

    public static class ImmersedStatusBarConfig {
        private int mStatusBarColor;
        private int mStatusBarNightColor;
        private boolean mUseLightStatusBar;

        /** Colour resource of the bar by day; 0 (default) leaves the window's own bar. */
        public ImmersedStatusBarConfig setStatusBarColor(int colorRes) {
            mStatusBarColor = colorRes;
            return this;
        }

        /** Colour resource of the bar at night; 0 (default) keeps the day colour. */
        public ImmersedStatusBarConfig setStatusBarNightColor(int colorRes) {
            mStatusBarNightColor = colorRes;
            return this;
        }

        /** Dark icons on the bar by day (for a light bar colour). */
        public ImmersedStatusBarConfig setIsUseLightStatusBar(boolean light) {
            mUseLightStatusBar = light;
            return this;
        }

        public int getStatusBarColor() {
            return mStatusBarColor;
        }

        public int getStatusBarNightColor() {
            return mStatusBarNightColor;
        }

        public boolean isUseLightStatusBar() {
            return mUseLightStatusBar;
        }
    }

    private final Activity mActivity;
    private final ImmersedStatusBarConfig mConfig;
    private View mFakeStatusBar;
    private boolean mIsNight;

    public ImmersedStatusBarHelper(Activity activity, ImmersedStatusBarConfig config) {
        mActivity = activity;
        mConfig = config != null ? config : new ImmersedStatusBarConfig();
    }

    /** Call before the content is set: prepares the window and the fake bar. */
    public void setup() {
        mIsNight = NightModeHacker.isNight(mActivity.getResources().getConfiguration());
        if (mConfig.getStatusBarColor() != 0) {
            Window window = mActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            mFakeStatusBar = new View(mActivity);
        }
        apply();
    }

    /** The view to show in place of the status bar, or null when the window keeps its own. */
    public View getFakeStatusBar() {
        return mFakeStatusBar;
    }

    /** The decor exists once content is set: the status bar flags go onto it. */
    public void onContentChanged() {
        apply();
    }

    public void onNightModeChanged(boolean isNight) {
        mIsNight = isNight;
        apply();
    }

    private void apply() {
        if (mFakeStatusBar != null) {
            int colorRes = mIsNight && mConfig.getStatusBarNightColor() != 0
                    ? mConfig.getStatusBarNightColor() : mConfig.getStatusBarColor();
            mFakeStatusBar.setBackgroundColor(ContextCompat.getColor(mActivity, colorRes));
        }
        // peek: asking for the decor before the content is set would fix the window's features
        View decor = mActivity.getWindow() != null ? mActivity.getWindow().peekDecorView() : null;
        if (decor == null) {
            return;
        }
        int flags = decor.getSystemUiVisibility();
        if (mFakeStatusBar != null) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (mConfig.isUseLightStatusBar() && !mIsNight) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
