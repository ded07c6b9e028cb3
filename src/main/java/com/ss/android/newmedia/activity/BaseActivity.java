/*
 * Base screen that inflates a layout chosen by a subclass, finds optional root, title bar and
 * overlay views, and restyles them when the global night-mode flag changes. onCreate runs
 * onCreateHook before setContentView and then init, which caches the views. Every later method
 * null-checks these views because a layout may omit them. On each resume, tryRefreshTheme compares
 * the cached flag with ThemeConfig and calls onDayNightThemeChanged only when the flag differs.
 * Depending on mThemeMode, that call does nothing, toggles an overlay, or recolors the root and
 * title bar. finishAfterAnimation slides the root view out before finishing.
 */
package com.ss.android.newmedia.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.common.utility.UIUtils;
import com.ss.android.common.R;
import com.ss.android.theme.ThemeConfig;

public class BaseActivity extends SSActivity {
    /**
     * Theme modes: DAYNIGHT recolors the root background and title bar, NONE skips all theme
     * updates, and OVERLAY only shows or hides the night overlay view.
     */
    protected static final int THEME_MODE_DAYNIGHT = 0;
    protected static final int THEME_MODE_NONE = 1;
    protected static final int THEME_MODE_OVERLAY = 2;
	
	public static final int ORIENTATION_DEFAULT = 0;
	public static final int ORIENTATION_AUTO = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;
	
	public static final int BACK_ANIMATION_DEFAULT = 0;
	public static final int BACK_ANIMATION_ACTIVITY = 0;
	public static final int BACK_ANIMATION_VIEW = 1;
	
	/**
	 * Visible only in OVERLAY mode while night mode is on; null if the layout has no
	 * night_mode_overlay view.
	 */
	protected View mNightModeOverlay;

	protected int mThemeMode;
	protected ViewGroup mTitleBar;
	protected TextView mBackBtn;
	protected TextView mRightBtn;
	protected TextView mTitleView;
	protected ProgressBar mRightProgress;

	protected View mRootView;
	
    /**
     * Set while a slide-out runs so repeated finishAfterAnimation calls don't start a second
     * animation; cleared when the animation ends.
     */
    private boolean mFinishAnimating = false;
    
    protected int getThemeMode() { return THEME_MODE_DAYNIGHT;}
	
	protected int getTitleBarLayout() { return R.layout.title_bar;}
	
	//子类应返回内容布局
	protected int getLayout(){return R.layout.fragment_activity;}
	
	/**
	 * The last night-mode flag applied. It starts false, so a first resume in night mode restyles
	 * the screen, while a first resume in day mode changes nothing.
	 */
	protected boolean mIsNightMode = false;
	
	protected int getDayBackgroundRes() { return R.color.default_window_bg;} 
	protected int getNightBackgroundRes() { return R.color.default_window_bg;} 

	public void setDayNightThemeModeUgly() {mThemeMode = THEME_MODE_DAYNIGHT;}

	@Override
	public void setTitle(CharSequence title) {
		if(mTitleView != null) {
			mTitleView.setText(title);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		onCreateHook();
		
		try {
			// If the layout resource is missing, the activity finishes and init never runs, so all
			// view fields stay null.
			setContentView(getLayout());
		}catch(Resources.NotFoundException e) {
			e.printStackTrace();
			finish();
			return;
		}

		init();
	}
	
	protected void onCreateHook() {
        // Window features must be requested before content is set, which is why this hook runs
        // ahead of setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setSlideable(useSwipe());
	}
	
	protected void init() {
		mThemeMode = getThemeMode();
		// Any value other than NONE or OVERLAY falls back to DAYNIGHT; for example, a subclass
		// returning 5 ends up with mode 0.
		if(mThemeMode != THEME_MODE_NONE && mThemeMode != THEME_MODE_OVERLAY)
			mThemeMode = THEME_MODE_DAYNIGHT;
		
		mRootView = this.findViewById(R.id.root_view);
		mTitleBar = (ViewGroup)findViewById(R.id.title_bar);
		mNightModeOverlay = this.findViewById(R.id.night_mode_overlay);
		// Title bar children are looked up only inside the title bar. Without one they stay null,
		// and setTitle and the theme refresh skip them.
		if(mTitleBar != null) {
			mBackBtn = (TextView)mTitleBar.findViewById(R.id.back);
			mRightBtn = (TextView)mTitleBar.findViewById(R.id.right_text);
			mTitleView = (TextView)mTitleBar.findViewById(R.id.title);
			mRightProgress = (ProgressBar)mTitleBar.findViewById(R.id.right_progress);
		}
		
		if(mBackBtn != null) {
			mBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackBtnClick();
				}
			});
		}

	}
	
	protected boolean useSwipe() {
		return true;
	}
	
	protected boolean useSwipeRight() {
		return true;
	}
	
	protected void onBackBtnClick() {
		onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tryRefreshTheme();
	}

	protected void tryRefreshTheme() {
		boolean isNightModeToggled = ThemeConfig.isNightModeToggled();
		// Restyling happens only when the flag changed since the last check, so resuming
		// repeatedly in the same mode does no work.
		if(mIsNightMode != isNightModeToggled) {
			mIsNightMode = isNightModeToggled;
			onDayNightThemeChanged();
		}
	}
	
	protected void onDayNightThemeChanged() {
		if(mThemeMode == THEME_MODE_NONE) 
			return;
		else if(mThemeMode == THEME_MODE_OVERLAY){
			if(mNightModeOverlay != null) {
				if(mIsNightMode)
					mNightModeOverlay.setVisibility(View.VISIBLE);
				else
					mNightModeOverlay.setVisibility(View.GONE);
			}
		}else {
			Resources resource = getResources();
			
			// Subclasses override the two getters; by default both return the same color, so day
			// and night backgrounds match.
			int res = mIsNightMode ? getNightBackgroundRes() : getDayBackgroundRes();
			
			if(mRootView != null)
				mRootView.setBackgroundColor(getResources().getColor(res));
			
			refreshTitleBar(resource);
			
		}
	}
	
	protected void refreshTitleBar(Resources resource) {
		int bg_titlebar = R.drawable.bg_titlebar;
		int bg_title_color = R.color.title_text_color;
		int bg_right_btn = R.drawable.btn_common;
		int bg_back_btn = R.drawable.btn_back;

		int btnTextColors = R.color.btn_common_text;

	    // A single color state list is shared by the back and right buttons, so both follow the
	    // same pressed and enabled colors.
	    final ColorStateList csl2 = resource.getColorStateList(btnTextColors);
        if(mTitleView != null)
			mTitleView.setTextColor(resource.getColor(bg_title_color));
		
		if(mTitleBar != null)
			mTitleBar.setBackgroundDrawable(resource.getDrawable(bg_titlebar));
		
		if(mBackBtn != null) {
            mBackBtn.setTextColor(csl2);
			mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mBackBtn.setCompoundDrawablesWithIntrinsicBounds(resource.getDrawable(bg_back_btn), null, null, null);
		}

		if(mRightBtn != null) {
			UIUtils.setViewBackgroundWithPadding(mRightBtn, resource.getDrawable(bg_right_btn));
			mRightBtn.setTextColor(csl2);
			
		}
	}
	 
	public TextView getTitleView() {
		return mTitleView;
	}
	
	public void showTitleBar() {
		if(mTitleBar != null) {
			mTitleBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTitleBar() {
		if(mTitleBar != null) {
			mTitleBar.setVisibility(View.GONE);
		}
	}
	
    protected void finishAfterAnimation() {
        // A finish already in progress returns early, so no animation starts on a closing screen.
        if (isFinishing()) {
            return;
        }
        if (mRootView != null) {
            if (mFinishAnimating) {
                return;
            }
            mFinishAnimating = true;
            try {
                Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                outAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFinishAnimating = false;
                        finish();
                        // SSActivity overrides overridePendingTransition with an empty body, so
                        // this call applies no transition unless a subclass overrides it again.
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mRootView.startAnimation(outAnimation);

            } catch (Throwable e) {
                finish();
            }
        } else {
            // With no root view there is nothing to animate, so the activity finishes at once.
            finish();
        }
    }
}
