package com.ss.android.saveu.plugin;

/** Decides whether a timed-out request is tried again. */
public interface RetryPolicy {
    /** Returns to allow one more try, throws when the tries are used up. */
    void retry() throws DownloadRetryException;
}
