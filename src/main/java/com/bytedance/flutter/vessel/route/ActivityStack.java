/*
 * Tracks whether the app is in the foreground by counting started activities through application
 * lifecycle callbacks, and notifies listeners when that state flips. onActivityStarted raises the
 * count and onActivityStopped lowers it. Reaching zero marks background and dispatches true, and
 * the next resume after that dispatches false. The callbacks are installed once per process, from
 * the first non-null context passed in.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ActivityStack mInstance;

    interface AppLifecycleListener {
        void onLifecycleChanged(boolean background);
    }

    private boolean mInit = false;
    private boolean mBackground = false;
    private int mStartActivityNum = 0;
    private List<AppLifecycleListener> mListenerList = new ArrayList<>();

    public static ActivityStack getInstance() {
        if (mInstance == null) {
            synchronized (ActivityStack.class) {
                if (mInstance == null) {
                    mInstance = new ActivityStack();
                }
            }
        }

        return mInstance;
    }

    private ActivityStack() {
    }

    void registerActivityLifecycleCallback(Context context) {
        // mInit is set before the Application lookup, so a context that yields no Application
        // still blocks every later registration attempt.
        if (context == null || mInit) {
            return;
        } else {
            mInit = true;
        }

        Application application = getApplication(context);
        if (application == null) {
            return;
        }

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (ActivityStack.class) {
                    // Counter and flag updates hold the class lock, the same lock getInstance
                    // uses.
                    mStartActivityNum++;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (ActivityStack.class) {
                    // Foreground is signalled on resume, and only once per background period. For
                    // example, the last activity stops (count 0, true dispatched), then another
                    // starts and resumes (false dispatched); later resumes find mBackground false
                    // and do nothing.
                    if (mBackground) {
                        mBackground = false;
                        dispatchLifecycleChangedEvent(false);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (ActivityStack.class) {
                    mStartActivityNum--;
                    // The count must reach exactly zero: with A and B started, A stopping leaves 1
                    // and nothing fires.
                    if (!mBackground && mStartActivityNum == 0) {
                        mBackground = true;
                        dispatchLifecycleChangedEvent(true);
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

    /**
     * Null is ignored, but the same listener can be added twice and would then be notified twice.
     */
    void addListener(AppLifecycleListener listener) {
        if (listener != null) {
            mListenerList.add(listener);
        }
    }

    void removeListener(AppLifecycleListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    private void dispatchLifecycleChangedEvent(boolean background) {
        // Runs inside the callers' synchronized blocks, so listeners are called while the class
        // lock is held.
        for (AppLifecycleListener listener : mListenerList) {
            if (listener != null) {
                listener.onLifecycleChanged(background);
            }
        }
    }

    /**
     * An Activity gives its own Application, an Application is returned as is, any other
     * ContextWrapper recurses through getApplicationContext, and anything else yields null.
     */
    private Application getApplication(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            return (Application) context;
        } else if (context instanceof ContextWrapper) {
            return getApplication(context.getApplicationContext());
        } else {
            return null;
        }
    }
}
