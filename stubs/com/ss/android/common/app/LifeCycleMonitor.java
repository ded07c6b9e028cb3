/*
 * Stand-in for the common library's LifeCycleMonitor: told of a component's lifecycle steps once
 * registered with a LifeCycleInvoker.
 */
package com.ss.android.common.app;

public interface LifeCycleMonitor {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
