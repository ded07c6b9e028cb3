package com.ss.android.saveu.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import c.aa;
import c.ac;
import c.ad;
import c.e_2;
import c.x;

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
    private static Queue<DownloadRequest> sUnCompletedQueue;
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
            File file = new File(new File(request.getDownloadDir()),
                    DigestUtils.md5Hex(request.getUrl().getBytes()) + ".tmp");
            if (!file.exists()) {
                doMonitor(request.getDownloadFilename(), "download_start");
            }
            ac response = performRequest(request);
            result = processResponse(request, response, isWifi);
        } catch (Exception e) {
        }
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

        return DOWNLOAD_COMPLETE;
    }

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

    private ac performRequest(DownloadRequest request) throws Exception {
        ac response;
        while (true) {
            x.a_2 builder = new x.a_2();
            builder.a(15000L, TimeUnit.MILLISECONDS);
            builder.b(15000L, TimeUnit.MILLISECONDS);
            builder.a(true);
            x client = builder.b();

            long offset = 0;
            File file = getDownloadTempFile(request);
            if (file != null) {
                offset = file.length();
            }
            aa.a_2 httpBuilder = new aa.a_2().b("Range",
                    "bytes=" + offset + "-").a(request.getUrl());
            String userAgent = NetworkParams.getUserAgent();
            if (!TextUtils.isEmpty(userAgent)) {
                httpBuilder.a("User-Agent", userAgent + " okhttp/3.4.1.4");
            }
            aa get = httpBuilder.a();
            e_2 call = client.a(get);

            try {
                response = call.b();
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

    private boolean processResponse(DownloadRequest request, ac response, boolean isWifi) {
        if (response != null && (response.b() == 200 || response.b() == 206)) {
            ad entity = response.g();
            if (entity != null) {
                InputStream input = null;
                RandomAccessFile output = null;

                try {

                    input = entity.byteStream();
                    long contentLength = -1;

                    // get file size
                    String sContentRange = response.b("Content-Range");
                    if (!TextUtils.isEmpty(sContentRange)) {
                        int index = sContentRange.indexOf("/");
                        if (index != -1) {
                            contentLength = Long.parseLong(sContentRange.substring(index + 1));
                        }
                    }

                    if (contentLength > Integer.MAX_VALUE) {
                        contentLength = Integer.MAX_VALUE;
                    }

                    File file = getDownloadTempFile(request);
                    if (file != null) {
                        output = new RandomAccessFile(file, "rw");
                        // seek
                        output.seek(file.length());
                        byte[] buffer = new byte[4096];
                        int totalReadSize = 0;
                        int readSize;
                        while ((readSize = input.read(buffer)) != -1) {
                            totalReadSize += readSize;
                            output.write(buffer, 0, readSize);
                            recodeProcess(request.getDownloadFilename(), totalReadSize, contentLength);
                            if (totalReadSize >= contentLength) {
                                break;
                            }
                        }

                        if (file.length() == contentLength) {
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
        return false;
    }

    private void recodeProcess(String key, long value, long loadsize) {
        int nums = (int) (DownloadCode.PROCESS_END * value / loadsize);
        if (nums < DownloadCode.PROCESS_START) {
        } else if (nums >= DownloadCode.PROCESS_END) {
            nums = DownloadCode.PROCESS_END_BEFORE;
        }
    }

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

        if (key.endsWith(".jar")) {
            key = key.substring(0, key.indexOf(".jar"));
        }
        return key;
    }
}
