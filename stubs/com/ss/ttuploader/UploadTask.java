/* Stand-in for the ttuploader SDK (not the vendor's protocol): one file upload as an HTTPS POST of
 * the file's bytes to https://<domain>/upload/<kind>, with the authorization and user key as
 * headers, on its own thread. Progress goes out in whole percents as the body is written; the
 * server's JSON answer ({"id":..., "key":...}) completes the upload; a failure, a non-2xx answer or
 * stop() ends it. */
package com.ss.ttuploader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class UploadTask {
    static final int EVENT_COMPLETE = 1;
    static final int EVENT_FAIL = 2;
    static final int EVENT_PROGRESS = 3;
    static final int EVENT_CANCEL = 4;

    String userKey = "";
    String authorization = "";
    String domain;
    private volatile boolean stopped;
    private Thread thread;

    abstract String kind();

    abstract String filePath();

    abstract void notify(int event, long info, JSONObject answer);

    synchronized void startTask() {
        if (thread != null) {
            throw new IllegalStateException("already started");
        }
        thread = new Thread(this::run, "ttuploader-" + kind());
        thread.start();
    }

    void stopTask() {
        stopped = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            File file = new File(filePath());
            if (!file.isFile()) {
                throw new java.io.FileNotFoundException(file.getPath());
            }
            connection = (HttpURLConnection) new URL("https://" + domain + "/upload/" + kind()
                    + "?name=" + java.net.URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("X-User-Key", userKey);
            long total = file.length();
            long sent = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (stopped) {
                        notify(EVENT_CANCEL, 0, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    int percent = (int) (total == 0 ? 100 : sent * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notify(EVENT_PROGRESS, percent, null);
                    }
                }
            }
            int code = connection.getResponseCode();
            if (stopped) {
                notify(EVENT_CANCEL, 0, null);
                return;
            }
            if (code / 100 != 2) {
                notify(EVENT_FAIL, code, null);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            notify(EVENT_COMPLETE, code, new JSONObject(body.toString("UTF-8")));
        } catch (Exception e) {
            notify(stopped ? EVENT_CANCEL : EVENT_FAIL, 0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
