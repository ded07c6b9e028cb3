/*
 * One shared instance registers lifecycle callbacks on the application and turns activity events
 * into three listener calls: first activity created, back to foreground, and into background.
 * Foreground means the count of started activities is above zero. The remembered background flag
 * makes intoFront fire only after a real background period, never on the very first start.
 * Lifecycle callbacks run on the main thread, while listeners may be added or removed from any
 * thread.
 */
package com.bytedance.flutter.dynamicart.state;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by counting started activities (lifecycle callbacks
 * of the application) and tells its listeners.
 */
public class ApplicationStateManager {

    private static final ApplicationStateManager INSTANCE = new ApplicationStateManager();

    /**
     * A copy-on-write list lets listeners be added or removed while a callback is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<ApplicationStateListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    /**
     * Activities started but not yet stopped; the guard in onActivityStopped keeps it from going
     * below zero.
     */
    private int mStartedCount;
    private boolean mFirstActivityCreated;
    private boolean mWasInBackground;

    private ApplicationStateManager() {
    }

    public static ApplicationStateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application) {
        // A repeat call with the same application is a no-op, so the callbacks are not registered
        // twice.
        if (application == null || application == mApplication) {
            return;
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!mFirstActivityCreated) {
                    mFirstActivityCreated = true;
                    for (ApplicationStateListener l : mListeners) {
                        l.startFirstActivity();
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedCount++;
                // mWasInBackground starts false, so the process's first start does not call
                // intoFront. Example: A starts (1), goes to background (0, flag set), A starts
                // again (1) → intoFront.
                if (mStartedCount == 1 && mWasInBackground) {
                    mWasInBackground = false;
                    for (ApplicationStateListener l : mListeners) {
                        l.intoFront();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (mStartedCount > 0) {
                    mStartedCount--;
                }
                // A stop during a configuration change, such as rotation, is not treated as
                // background because the recreated activity starts again. Example: A starts (1), B
                // starts (2), A stops (1), B stops (0) → intoBackground.
                if (mStartedCount == 0 && !activity.isChangingConfigurations()) {
                    mWasInBackground = true;
                    for (ApplicationStateListener l : mListeners) {
                        l.intoBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void addAppStateListener(ApplicationStateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeAppStateListener(ApplicationStateListener listener) {
        mListeners.remove(listener);
    }

    /** True while at least one activity is started. */
    public boolean isForeground() {
        return mStartedCount > 0;
    }
}
