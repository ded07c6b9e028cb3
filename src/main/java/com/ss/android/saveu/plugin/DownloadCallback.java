package com.ss.android.saveu.plugin;

import java.io.File;

/** Hears how a {@link DownloadExecutor} run ends; called on its background thread. */
public interface DownloadCallback {
    void onStart();

    void onSuccess(File file);

    void onFailed(int code, String message);
}
