package com.ss.android.saveu.plugin;

/** Thrown by a {@link RetryPolicy} when no retry is left. */
public class DownloadRetryException extends Exception {
    public DownloadRetryException(String message) {
        super(message);
    }
}
