/* Stand-in for ALog's log-cache hook: a host queue of lines logged before ALog's init, handed over once it runs. */
package com.ss.android.agilelogger;

import java.util.Queue;

public interface ILogCacheCallback {
    /** The cached lines, oldest first. */
    Queue<LogItem> getCachedLog();

    /** Called after the cached lines were written. */
    void notifyCacheLogConsumed();
}
