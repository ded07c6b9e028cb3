/*
 * Watches page-scroll callbacks for repeated pulls past the left edge of the first page and then
 * calls onOverScrollLeft, which subclasses override.
 */
package com.ss.android.newmedia.app;

import android.support.v4.view.ViewPager;

public class SimpleViewPagerChangeListener extends ViewPager.SimpleOnPageChangeListener {
    protected long mLastCallbackTime = 0;

    protected long mLastOverScrollLeftTime = 0;
    protected boolean mOverScrollLeft = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first qualifying callback only arms the flag, and a second one within 800 ms fires.
        // Firing is throttled to once per 2000 ms, so callbacks at 0, 100 and 500 ms fire only at
        // 100 ms.
        if (position == 0 && positionOffsetPixels <= 0) {
            long current = System.currentTimeMillis();
            if (current - mLastOverScrollLeftTime > 800) {
                mOverScrollLeft = false;
            }
            mLastOverScrollLeftTime = current;
            if (mOverScrollLeft) {
                if (current - mLastCallbackTime > 2000) {
                    mLastCallbackTime = current;
                    onOverScrollLeft();
                }
            } else {
                mOverScrollLeft = true;
            }
        } else {
            mOverScrollLeft = false;
        }
    }

    protected void onOverScrollLeft() {
        //override by sub class
    }
}
