/*
 * Runs one download per AsyncTask execution, resuming into a temp file named by the MD5 of the URL
 * via an HTTP Range header and renaming it to the requested file name once it is complete. Two
 * static queues guarded by sLock are shared by all instances: one holds transfers in progress, so
 * a duplicate request returns early, and one holds requests not yet finished, which
 * handleNetworkChanged restarts when the network comes back. doInBackground validates the request,
 * runs its interceptors and the Wi-Fi rule, then calls performRequest, which retries timeouts, and
 * processResponse, and reports through the request's callback.
 */
package com.ss.android.saveu.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.ss.android.saveu.DownloadCode;
import com.ss.android.saveu.TTModuleConfigure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadExecutor extends AsyncTask<DownloadRequest, Integer, Integer> {

    protected Context mContext;
    private static final String TAG = DownloadExecutor.class.getSimpleName();
    /**
     * Lazily created; a request joins once it passes its interceptors and leaves only after a
     * successful download, so failed and Wi-Fi-deferred requests stay here to be retried; contains
     * and remove rely on DownloadRequest equality.
     */
    private static Queue<DownloadRequest> sUnCompletedQueue;
    /**
     * Holds requests whose transfer is running; a request already present makes a new execution
     * return DOWNLOAD_CANCEL.
     */
    private static Queue<DownloadRequest> sUnderwayQueue;
    private RetryPolicy mRetryPolicy;
    private static Object sLock = new Object();

    private static final int DOWNLOAD_CANCEL = 1;
    private static final int DOWNLOAD_COMPLETE = 0;
    private static final int DOWNLOAD_ERROR = -1;

    public DownloadExecutor(Context context) {
        mContext = context;
        mRetryPolicy = new DefaultRetryPolicy();
    }

    /**
     * Only a reconnect triggers work: each pending request gets a fresh executor, and any still
     * transferring is turned away by the in-progress check in doInBackground.
     */
    public static void handleNetworkChanged(Context context, boolean webConnected) {
        if (!webConnected) {
            return;
        }
        synchronized (sLock) {
            if (sUnCompletedQueue != null && sUnCompletedQueue.size() > 0) {
                for (DownloadRequest request : sUnCompletedQueue) {
                    new DownloadExecutor(context).execute(request);
                }
            }
        }
    }

    /**
     * 开始执行下载任务.
     *
     * @return status code. 1 指被拦截或已在下载中，不需要下载; 0 指下载流程结束; -1 指请求参数无效
     */
    @Override
    protected Integer doInBackground(DownloadRequest... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return DOWNLOAD_ERROR;
        }

        DownloadRequest request = params[0];
        if (TextUtils.isEmpty(request.getUrl()) || TextUtils.isEmpty(request.getDownloadDir())) {
            return DOWNLOAD_ERROR;
        }

        synchronized (sLock) {
            if (sUnderwayQueue == null) {
                sUnderwayQueue = new LinkedList<>();
            }
            if (sUnderwayQueue.contains(request)) {
                return DOWNLOAD_CANCEL;
            }
        }

        List<DownloadInterceptor> interceptors = request.getInterceptors();
        if (interceptors != null && interceptors.size() > 0) {
            for (DownloadInterceptor interceptor : interceptors) {
                if (interceptor.intercept()) {
                    return DOWNLOAD_CANCEL;
                }
            }
        }

        // Queued as unfinished before the network check, so a Wi-Fi-only request cancelled on
        // mobile data is still retried on the next network change.
        synchronized (sLock) {
            if (sUnCompletedQueue == null) {
                sUnCompletedQueue = new LinkedList<>();
            }
            if (!sUnCompletedQueue.contains(request)) {
                sUnCompletedQueue.add(request);
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        boolean isWifi = false;

        try {
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }

        // With no active network isWifi stays false, so Wi-Fi-only requests cancel and the rest go
        // on to the request step.
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
        }

        boolean onlyWifi = request.isOnlyWifi();
        if (!isWifi && onlyWifi) {
            return DOWNLOAD_CANCEL;
        }

        synchronized (sLock) {
            sUnderwayQueue.add(request);
        }
        DownloadCallback callback = request.getDownloadCallback();
        if (callback != null) {
            callback.onStart();
        }
        boolean result = false;
        try {
            // Same MD5-named temp path that getDownloadTempFile uses; the start event is sent only
            // when no partial file exists, so a resumed download does not report a second start.
            File file = new File(new File(request.getDownloadDir()),
                    DigestUtils.md5Hex(request.getUrl().getBytes()) + ".tmp");
            if (!file.exists()) {
                doMonitor(request.getDownloadFilename(), "download_start");
            }
            Response response = performRequest(request);
            result = processResponse(request, response, isWifi);
        } catch (Exception e) {
        }
        // Removed from the in-progress queue before the callbacks run, whatever the outcome, so
        // the request can be executed again.
        synchronized (sLock) {
            sUnderwayQueue.remove(request);
        }

        if (result) {
            doMonitor(request.getDownloadFilename(), "download_success");
            synchronized (sLock) {
                if (sUnCompletedQueue != null && sUnCompletedQueue.contains(request)) {
                    sUnCompletedQueue.remove(request);
                }
            }

            if (callback != null) {
                File file = new File(new File(request.getDownloadDir()),
                        request.getDownloadFilename());
                callback.onSuccess(file);
            }
        } else {
            if (callback != null) {
                callback.onFailed(DOWNLOAD_ERROR, "network / io exception");
            }
        }

        // Success and failure both return DOWNLOAD_COMPLETE; callers learn the outcome through the
        // callback.
        return DOWNLOAD_COMPLETE;
    }

    /**
     * Creates the parent directories and an empty file when needed, so the returned file's length
     * is the resume offset, 0 for a new download; returns null if that fails.
     */
    private File getDownloadTempFile(DownloadRequest request) {
        if (TextUtils.isEmpty(request.getUrl()) || TextUtils.isEmpty(request.getDownloadDir())) {
            return null;
        }
        File tempFile;
        try {
            tempFile = new File(new File(request.getDownloadDir()),
                    DigestUtils.md5Hex(request.getUrl().getBytes()) + ".tmp");
            if (tempFile.getParentFile() != null
                    && !tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
        } catch (Exception calledFlag) {
            calledFlag.printStackTrace();
            return null;
        }

        return tempFile;
    }

    /**
     * Each attempt builds a client with 15 s connect and read timeouts and recomputes the offset
     * from the temp file; only timeouts are retried, until the retry policy throws, after which
     * null is returned and later treated as a failure, while any other exception propagates.
     */
    private Response performRequest(DownloadRequest request) throws Exception {
        Response response;
        while (true) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
            builder.followRedirects(true);
            OkHttpClient client = builder.build();

            long offset = 0;
            File file = getDownloadTempFile(request);
            if (file != null) {
                offset = file.length();
            }
            // Example: with 1000 bytes already in the temp file the header is "bytes=1000-",
            // asking only for the rest; a new download asks for "bytes=0-".
            Request.Builder httpBuilder = new Request.Builder().header("Range",
                    "bytes=" + offset + "-").url(request.getUrl());
            String userAgent = NetworkParams.getUserAgent();
            if (!TextUtils.isEmpty(userAgent)) {
                httpBuilder.addHeader("User-Agent", userAgent + " okhttp/3.4.1.4");
            }
            Request get = httpBuilder.build();
            Call call = client.newCall(get);

            try {
                response = call.execute();
                break; // got the response, exit the loop
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                    response = null;
                    try {
                        mRetryPolicy.retry();
                    } catch (DownloadRetryException retryError) {
                        break;  // retry error, finish loop
                    }
                } else {
                    throw e;
                }
            }
        }

        return response;
    }

    private boolean processResponse(DownloadRequest request, Response response, boolean isWifi) {
        // Only 200 and 206 are written to disk; any other status falls through to close the body
        // and return false.
        if (response != null && (response.code() == 200 || response.code() == 206)) {
            ResponseBody entity = response.body();
            if (entity != null) {
                InputStream input = null;
                RandomAccessFile output = null;

                try {

                    input = entity.byteStream();
                    long contentLength = -1;

                    // get file size
                    String sContentRange = response.header("Content-Range");
                    if (!TextUtils.isEmpty(sContentRange)) {
                        int index = sContentRange.indexOf("/");
                        if (index != -1) {
                            contentLength = Long.parseLong(sContentRange.substring(index + 1));
                        }
                    }

                    // no Content-Range: a plain 200 with the whole file, sized by its Content-Length
                    if (contentLength < 0 && response.code() == 200) {
                        contentLength = entity.contentLength();
                    }

                    // Clamped so the value stays within int range for the comparisons with the int
                    // byte count below.
                    if (contentLength > Integer.MAX_VALUE) {
                        contentLength = Integer.MAX_VALUE;
                    }

                    File file = getDownloadTempFile(request);
                    if (file != null) {
                        output = new RandomAccessFile(file, "rw");
                        // a 200 carries the whole file again: drop the partial data first
                        if (response.code() == 200) {
                            output.setLength(0);
                        }
                        // seek
                        output.seek(file.length());
                        byte[] buffer = new byte[4096];
                        // Counts only this response's bytes while contentLength may be the whole
                        // file; resuming at 1000 of 5000, reading 4000 bytes ends at end of stream
                        // and the file then measures 5000.
                        int totalReadSize = 0;
                        int readSize;
                        while ((readSize = input.read(buffer)) != -1) {
                            totalReadSize += readSize;
                            output.write(buffer, 0, readSize);
                            recodeProcess(request.getDownloadFilename(), totalReadSize, contentLength);
                            if (contentLength >= 0 && totalReadSize >= contentLength) {
                                break;
                            }
                        }

                        // A download of unknown length (-1) counts as complete; otherwise the file
                        // on disk must match the total exactly before it is renamed to the final
                        // name.
                        if (contentLength < 0 || file.length() == contentLength) {
                            file.renameTo(new File(new File(request.getDownloadDir()),
                                    request.getDownloadFilename()));
                            return true; // complete
                        } else {
                            return false;  //not completed
                        }

                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    Log.d(TAG, request.getUrl() + "download fail");
                    e.printStackTrace();
                    return false;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        // Reached only when no body was consumed above, so the connection is released here.
        if (response != null && response.body() != null) {
            response.body().close();
        }
        return false;
    }

    private void recodeProcess(String key, long value, long loadsize) {
        int nums = (int) (DownloadCode.PROCESS_END * value / loadsize);
        if (nums < DownloadCode.PROCESS_START) {
        } else if (nums >= DownloadCode.PROCESS_END) {
            nums = DownloadCode.PROCESS_END_BEFORE;
        }
    }

    /**
     * Example: key "a.b.c.jar" is reported as "a_b_c".
     */
    private void doMonitor(String key, String event) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(event)) {
            return;
        }

        String packageName = getPackagename(key);
        packageName = packageName.replaceAll("\\.", "_");

        if (TTModuleConfigure.getInstance(mContext).getMonitorListener() != null) {
            TTModuleConfigure.getInstance(mContext).getMonitorListener()
                    .onEvent(mContext, packageName, event, 0L, 0L, null);
        }
    }

    private String getPackagename(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // The key is cut at its first ".jar", and only when it ends with ".jar".
        if (key.endsWith(".jar")) {
            key = key.substring(0, key.indexOf(".jar"));
        }
        return key;
    }
}
