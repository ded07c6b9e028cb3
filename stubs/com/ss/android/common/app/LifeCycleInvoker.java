/*
 * Stand-in for the common library's LifeCycleInvoker: a component that tells registered
 * LifeCycleMonitors about its lifecycle (held weakly by the base activities).
 */
package com.ss.android.common.app;

public interface LifeCycleInvoker {
    void registerLifeCycleMonitor(LifeCycleMonitor monitor);

    void unregisterLifeCycleMonitor(LifeCycleMonitor monitor);
}
