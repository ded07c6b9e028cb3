/* Stand-in for the TTNet base library's TaskInfo: a download task's cancel flag, shared with whoever runs it. */
package com.bytedance.frameworks.baselib.network.http.util;

public class TaskInfo {
    public volatile boolean mCanceled;

    public void cancel() {
        mCanceled = true;
    }

    public void setCanceled() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
