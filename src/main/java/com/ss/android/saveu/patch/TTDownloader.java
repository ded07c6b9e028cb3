/*
 * Fetches one file per request on a shared background pool, for subclasses that decide which
 * requests to skip and who to tell about the result. download runs the cheap checks and
 * interceptDownload on the caller's thread. It then queues fetch, which writes the response body
 * to mFileDir/mFileName and reports through the subclass's callback. The thread pool and HTTP
 * client are static, so all subclasses and instances share them.
 */
package com.ss.android.saveu.patch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base of the small-file downloaders (hot-fix patches, hijack lists): a subclass may veto a request
 * in {@link #interceptDownload}; otherwise the file is fetched on a background thread into
 * {@code mFileDir/mFileName} (wifi-only and size limit honoured) and the subclass's callback hears
 * success or failure. Checking the content (md5) is the callback's job.
 */
public abstract class TTDownloader {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    protected final Context mDownloadContext;

    public interface DownloadCallBack {
        void downloadSuccess(TTDownloadRequest request);

        void downloadFailed(TTDownloadRequest request);
    }

    public TTDownloader(Context context) {
        mDownloadContext = context;
    }

    /** True when the request must not be downloaded (bad request, already present...). */
    protected abstract boolean interceptDownload(TTDownloadRequest request);

    /**
     * The default of null means the result of the download is not reported to anyone.
     */
    protected DownloadCallBack getDownloadCallBack() {
        return null;
    }

    public void download(final TTDownloadRequest request) {
        if (request == null || TextUtils.isEmpty(request.mUrl) || interceptDownload(request)) {
            return;
        }
        // The callback is fetched once, on the caller's thread. It is then invoked on the pool
        // thread, not the main thread.
        final DownloadCallBack callBack = getDownloadCallBack();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = fetch(request);
                if (callBack != null) {
                    if (ok) {
                        callBack.downloadSuccess(request);
                    } else {
                        callBack.downloadFailed(request);
                    }
                }
            }
        });
    }

    private boolean fetch(TTDownloadRequest request) {
        // A wifi-only request fails at once, without retrying, when the active network is not
        // wifi.
        if (request.mWifiOnly && !isWifi()) {
            return false;
        }
        File dir = new File(request.mFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File target = new File(dir, request.mFileName);
        try (Response response = CLIENT.newCall(new Request.Builder().url(request.mUrl).build()).execute()) {
            ResponseBody body = response.body();
            // A non-200 answer returns before the target file is opened, so an existing file of
            // that name is left as it was.
            if (response.code() != 200 || body == null) {
                return false;
            }
            // Content-Length is -1 when unknown, so this check passes and the running count below
            // enforces the limit instead.
            if (request.mMaxLimited > 0 && body.contentLength() > request.mMaxLimited) {
                return false;
            }
            long total = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // For example, with a limit of 1000 and a first read of 1500 bytes, the count
                    // exceeds the limit before anything is written. The throw then lands in the
                    // catch, which deletes the file.
                    if (request.mMaxLimited > 0 && total > request.mMaxLimited) {
                        throw new java.io.IOException("over the size limit " + request.mMaxLimited);
                    }
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure after the file is opened removes the partial file, so a failed download
            // never leaves a truncated file behind under the final name.
            target.delete();
            return false;
        }
    }

    private boolean isWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mDownloadContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // True only for a connected wifi network; a missing manager or any exception counts as
            // not wifi.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }
}
