/*
 * Caps retries by counting calls to retry and throwing DownloadRetryException once the cap is
 * reached. The counter never resets, so each executor needs its own instance.
 */
package com.ss.android.saveu.plugin;

/** Allows a fixed number of retries (3 by default) per executor. */
public class DefaultRetryPolicy implements RetryPolicy {
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final int mMaxRetries;
    private int mRetries;

    public DefaultRetryPolicy() {
        this(DEFAULT_MAX_RETRIES);
    }

    public DefaultRetryPolicy(int maxRetries) {
        mMaxRetries = maxRetries;
    }

    @Override
    public void retry() throws DownloadRetryException {
        // With the default cap of 3, the first three calls pass and the fourth throws.
        if (mRetries >= mMaxRetries) {
            throw new DownloadRetryException("gave up after " + mRetries + " retries");
        }
        mRetries++;
    }
}
