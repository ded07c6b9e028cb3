/*
 * Downloads one plugin package into the plugin download dir as <package>.jar and installs it once
 * its md5 matches the expected one. download builds a DownloadRequest, attaches an interceptor
 * that skips the fetch when a matching file is already present, and attaches a callback that
 * checks the fetched file; it then hands the request to a new DownloadExecutor. Both md5 checks go
 * through md5Of.
 */
package com.ss.android.saveu.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.Logger;
import com.ss.android.saveu.MiraUtils;

import java.io.File;

/**
 * Fetches the plugins the module settings name: each one is downloaded (resumable, through
 * {@link DownloadExecutor}) into the plugin download dir as {@code <package>.jar}, its md5
 * checked, and then handed to the plugin framework for install.
 */
public class PluginDownloadManager {
    private static final String TAG = "PluginDownloadManager";
    private static final String SUFFIX = ".jar";

    private static volatile PluginDownloadManager sInstance;

    private final Context mContext;

    private PluginDownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field: only the first caller's context is kept, and
     * any later context is ignored.
     */
    public static PluginDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PluginDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new PluginDownloadManager(context);
                }
            }
        }
        return sInstance;
    }

    public void download(String url, final String packageName, int versionCode, final String md5, boolean wifiOnly) {
        // Returns silently when url, package name or md5 is empty, and also when no download dir
        // is known, so nothing is queued in those cases.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(md5)) {
            return;
        }
        final String dir = MiraUtils.getPluginDownloadPath();
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        final File target = new File(dir, packageName + SUFFIX);
        DownloadRequest request = new DownloadRequest(url, dir, target.getName(), wifiOnly);
        // the same file is already here: nothing to fetch
        request.addInterceptor(new DownloadInterceptor() {
            @Override
            public boolean intercept() {
                // md5Of yields null on any read error, and equalsIgnoreCase(null) is false, so an
                // unreadable file is fetched again; ignoring case lets upper- and lower-case hex
                // digests match.
                return target.exists() && md5.equalsIgnoreCase(md5Of(target));
            }
        });
        request.setDownloadCallback(new DownloadCallback() {
            @Override
            public void onStart() {
                Logger.d(TAG, "download start " + packageName);
            }

            @Override
            public void onSuccess(File file) {
                // The same check runs after the fetch: a file whose digest mismatches or cannot be
                // read is deleted instead of installed.
                if (!md5.equalsIgnoreCase(md5Of(file))) {
                    Logger.e(TAG, "md5 mismatch, dropping " + file);
                    file.delete();
                    return;
                }
                MiraUtils.installPlugin(mContext, packageName, file.getPath());
            }

            @Override
            public void onFailed(int code, String message) {
                Logger.e(TAG, "download failed " + packageName + ": " + code + " " + message);
            }
        });
        new DownloadExecutor(mContext).execute(request);
    }

    private static String md5Of(File file) {
        try {
            return DigestUtils.md5Hex(file);
        } catch (Exception e) {
            return null;
        }
    }
}
