/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): runs downloads on background
 * threads with HttpURLConnection. A task tries its URL, then each backup URL, each up to
 * retryCount + 1 times; it writes to "<name>.tmp" in the save folder and renames it to the target
 * on success. Listeners hear onStart, onProgress (at most once per percent), then onSuccessed,
 * onFailed or onCanceled, on the download thread (subThreadListener) and/or on the main thread
 * (mainThreadListener).
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {

    private static volatile Downloader sInstance;
    private static DownloaderBuilder sBuilder;

    private final Context mContext;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadInfo> mRunning = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mCanceled = new ConcurrentHashMap<>();

    private Downloader(Context context, int maxParallel) {
        mContext = context;
        mExecutor = Executors.newFixedThreadPool(maxParallel, r -> {
            Thread t = new Thread(r, "socialbase-downloader");
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized void init(DownloaderBuilder builder) {
        sBuilder = builder;
        if (sInstance == null && builder != null && builder.context != null) {
            sInstance = new Downloader(builder.context, builder.maxParallel);
        }
    }

    public static Downloader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Downloader.class) {
                if (sInstance == null) {
                    Context app = context == null ? null
                            : context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    sInstance = new Downloader(app, sBuilder != null ? sBuilder.maxParallel : 3);
                }
            }
        }
        return sInstance;
    }

    public static DownloadTask with(Context context) {
        return new DownloadTask(context);
    }

    public static int taskId(String url, String savePath, String name) {
        return (url + "|" + new File(String.valueOf(savePath), String.valueOf(name)).getAbsolutePath()).hashCode();
    }

    /** Cancels a running download; its listener hears onCanceled and the partial file is removed. */
    public void cancel(int id) {
        if (mRunning.containsKey(id)) {
            mCanceled.put(id, Boolean.TRUE);
        }
    }

    public DownloadInfo getDownloadInfo(int id) {
        return mRunning.get(id);
    }

    public int start(final DownloadTask task) {
        final int id = taskId(task.getUrl(), task.getSavePath(), task.getName());
        final DownloadInfo info = new DownloadInfo(id, task.getUrl(), task.getName(), task.getSavePath(),
                task.getMimeType());
        if (mRunning.putIfAbsent(id, info) != null) {
            return id; // the same download is already running
        }
        mCanceled.remove(id);
        mExecutor.execute(() -> run(task, info));
        return id;
    }

    private void run(DownloadTask task, DownloadInfo info) {
        try {
            if (TextUtils.isEmpty(task.getUrl()) || TextUtils.isEmpty(task.getName())
                    || TextUtils.isEmpty(task.getSavePath())) {
                fail(task, info, new BaseException(BaseException.ERROR_UNKNOWN, "url, name and savePath are required"));
                return;
            }
            if (task.isOnlyWifi() && !onWifi(task.getContext() != null ? task.getContext() : mContext)) {
                fail(task, info, new BaseException(BaseException.ERROR_ONLY_WIFI, "download allowed on Wi-Fi only"));
                return;
            }
            info.setStatus(DownloadInfo.STATUS_RUNNING);
            notify(task, info, (l, i) -> l.onStart(i));
            List<String> urls = new ArrayList<>();
            urls.add(task.getUrl());
            urls.addAll(task.getBackUpUrls());
            BaseException last = null;
            for (String url : urls) {
                for (int attempt = 0; attempt <= task.getRetryCount(); attempt++) {
                    if (isCanceled(info)) {
                        cancelDone(task, info);
                        return;
                    }
                    info.setCurrentUrl(url);
                    try {
                        fetch(task, info, url);
                        info.setStatus(DownloadInfo.STATUS_SUCCESSED);
                        notify(task, info, (l, i) -> l.onSuccessed(i));
                        return;
                    } catch (CanceledException e) {
                        cancelDone(task, info);
                        return;
                    } catch (BaseException e) {
                        last = e;
                        if (e.getErrorCode() == BaseException.ERROR_HTTP_STATUS) {
                            break; // the server said no: go on with the next URL
                        }
                    }
                }
            }
            fail(task, info, last != null ? last : new BaseException(BaseException.ERROR_UNKNOWN, "download failed"));
        } finally {
            mRunning.remove(info.getId());
            mCanceled.remove(info.getId());
        }
    }

    private void fetch(DownloadTask task, DownloadInfo info, String url) throws BaseException, CanceledException {
        File dir = new File(task.getSavePath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new BaseException(BaseException.ERROR_FILE, "cannot create " + dir);
        }
        File tmp = new File(dir, task.getName() + ".tmp");
        File target = new File(dir, task.getName());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            for (HttpHeader h : task.getExtraHeaders()) {
                if (h != null && h.getName() != null) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new BaseException(BaseException.ERROR_HTTP_STATUS, "HTTP " + code + " for " + url);
            }
            long total = conn.getContentLengthLong();
            info.setTotalBytes(total);
            info.setCurBytes(0);
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                long done = 0;
                while ((n = in.read(buf)) != -1) {
                    if (isCanceled(info)) {
                        throw new CanceledException();
                    }
                    out.write(buf, 0, n);
                    done += n;
                    info.setCurBytes(done);
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (total <= 0 || percent > lastPercent) {
                        lastPercent = percent;
                        notify(task, info, (l, i) -> l.onProgress(i));
                    }
                }
                if (total > 0 && done != total) {
                    throw new BaseException(BaseException.ERROR_NETWORK, "short read " + done + "/" + total);
                }
                if (total <= 0) {
                    info.setTotalBytes(done);
                }
            }
            if (target.exists() && !target.delete()) {
                throw new BaseException(BaseException.ERROR_FILE, "cannot replace " + target);
            }
            if (!tmp.renameTo(target)) {
                throw new BaseException(BaseException.ERROR_FILE, "cannot move to " + target);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new BaseException(BaseException.ERROR_NETWORK, e);
        } catch (BaseException | CanceledException e) {
            tmp.delete();
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isCanceled(DownloadInfo info) {
        return mCanceled.containsKey(info.getId());
    }

    private void cancelDone(DownloadTask task, DownloadInfo info) {
        info.setStatus(DownloadInfo.STATUS_CANCELED);
        notify(task, info, (l, i) -> l.onCanceled(i));
    }

    private void fail(DownloadTask task, DownloadInfo info, BaseException e) {
        info.setStatus(DownloadInfo.STATUS_FAILED);
        notify(task, info, (l, i) -> l.onFailed(i, e));
    }

    /** The main-thread listener gets a copy: it runs later, and hears the numbers of this step. */
    private void notify(DownloadTask task, DownloadInfo info, Call call) {
        AbsDownloadListener sub = task.getSubThreadListener();
        if (sub != null) {
            try {
                call.on(sub, info);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        final AbsDownloadListener main = task.getMainThreadListener();
        if (main != null) {
            DownloadInfo step = new DownloadInfo(info.getId(), info.getUrl(), info.getName(), info.getSavePath(),
                    info.getMimeType());
            step.setCurrentUrl(info.getCurrentUrl());
            step.setCurBytes(info.getCurBytes());
            step.setTotalBytes(info.getTotalBytes());
            step.setStatus(info.getStatus());
            mMainHandler.post(() -> call.on(main, step));
        }
    }

    private static boolean onWifi(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private interface Call {
        void on(AbsDownloadListener listener, DownloadInfo info);
    }

    private static final class CanceledException extends Exception {
    }
}
