/*
 * Stand-in for the common library's AppHooks: the app installs hooks here and the base activities
 * call them (first init of each screen, the start-time report, resume/pause, foreground/background
 * switches, activity results). The base activities also keep the two counters: activities between
 * onStart and onStop, and activities alive (started once and not finished).
 */
package com.ss.android.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class AppHooks {

    public interface InitHook {
        /** Called from each base activity's onCreate; makes sure the app's lazy init has run. */
        void tryInit(Context context);
    }

    public interface AppStartMonitorHook {
        /** Called on resume while a start time is recorded, to report the start duration. */
        void onAppStartMonitor();
    }

    public interface ActivityLifeCycleHook {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    public interface AppBackgroundHook {
        /** @param isBackground true when the last started activity stopped, false when the first one starts */
        void onAppBackgoundSwitch(boolean isBackground);
    }

    public interface ActivityResultHook {
        /** @return true when the result was handled and must not reach the activity */
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /** Activities started and not stopped yet. */
    public static int mForegroundActivityNum = 0;
    /** Activities started at least once and not finished. */
    public static int mAvailableActivityNum = 0;

    private static volatile InitHook sInitHook;
    private static volatile AppStartMonitorHook sAppStartMonitorHook;
    private static volatile ActivityLifeCycleHook sActivityHook;
    private static volatile AppBackgroundHook sAppBackgroundHook;
    private static volatile ActivityResultHook sActivityResultHook;

    private AppHooks() {
    }

    public static InitHook getInitHook() {
        return sInitHook;
    }

    public static void setInitHook(InitHook hook) {
        sInitHook = hook;
    }

    public static AppStartMonitorHook getAppStartMonitorHook() {
        return sAppStartMonitorHook;
    }

    public static void setAppStartMonitorHook(AppStartMonitorHook hook) {
        sAppStartMonitorHook = hook;
    }

    public static ActivityLifeCycleHook getActivityHook() {
        return sActivityHook;
    }

    public static void setActivityHook(ActivityLifeCycleHook hook) {
        sActivityHook = hook;
    }

    public static AppBackgroundHook getAppBackgroundHook() {
        return sAppBackgroundHook;
    }

    public static void setAppBackgroundHook(AppBackgroundHook hook) {
        sAppBackgroundHook = hook;
    }

    public static ActivityResultHook getActivityResultHook() {
        return sActivityResultHook;
    }

    public static void setActivityResultHook(ActivityResultHook hook) {
        sActivityResultHook = hook;
    }
}
