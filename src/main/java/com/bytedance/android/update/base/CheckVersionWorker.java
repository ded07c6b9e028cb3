/*
 * Runs one update check as a Runnable: it reads the request settings from the AppUpdater, fetches
 * the raw server response, parses it, decides whether an update is needed and reports the verdict
 * to the Flutter updater's onResponse. setAppUpdater must be called before run. A path that yields
 * no usable data, including a thrown RuntimeException, is reported as no update instead.
 */
package com.bytedance.android.update.base;

import android.util.Log;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.model.BaseRequestInfo;
import com.bytedance.android.update.model.BaseUpdateInfo;
import com.github.kevinsawicki.http.HttpRequest;

public class CheckVersionWorker implements Runnable{
    private static final String TAG = "CheckVersionWorker";
    protected AppUpdater mAppUpdater;

    public void setAppUpdater(AppUpdater appUpdater) {
        mAppUpdater = appUpdater;
    }

    @Override
    public void run() {
        try {
            if (mAppUpdater == null) {
                // This exception is caught by the catch below, whose null check skips any answer,
                // so a worker with no AppUpdater ends after printing the trace and tells no one.
                throw new UnsupportedOperationException("AppUpdater not set!");
            }
            BaseRequestInfo requestInfo = mAppUpdater.getBaseRequestInfo();
            if (requestInfo == null) {
                Log.d(TAG, "BaseRequestInfo not set!");
                answerNoUpdate();
                return;
            }
            String response = checkVersion(requestInfo);
            onResponse(response);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (mAppUpdater != null) {
                answerNoUpdate();
            }
        }
    }

    /**
     * 检查版本更新
     * @param requestInfo 第三方设置的请求体
     * @return 返回第三方服务器的原始响应数据
     */
    protected String checkVersion(BaseRequestInfo requestInfo) {
        HttpRequest request = null;
        try {
            // Only the exact upper-case strings POST and GET send a request; any other method
            // leaves request null, and the method returns an empty string, which onResponse treats
            // as no response.
            switch (requestInfo.getMethod()) {
                case "POST":
                    request = HttpRequest.post(requestInfo.getUrl(),
                            requestInfo.getParams(), true);
                    break;
                case "GET":
                    request = HttpRequest.get(requestInfo.getUrl(),
                            requestInfo.getParams(), true);
                    break;
            }
            // body() reads the whole response as a string; the finally block disconnects after it
            // returns.
            return request != null ? request.body() : "";
        } catch (HttpRequest.HttpRequestException e) {
            e.getCause().printStackTrace();
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
        return "";
    }

    /**
     * 解析数据，并判断是否需要更新
     * @param response 第三方服务器的原始响应数据
     */
    private void onResponse(String response) {
        try {
            UpdateInfoParser parser = mAppUpdater.getUpdateInfoParser();
            if (parser == null) {
                Log.d(TAG, "UpdateInfoParser not set!");
                answerNoUpdate();
                return;
            }
            // Checked after the parser, so a missing parser is logged first; an empty string
            // covers both a failed request and an empty body.
            if (response.isEmpty()) {
                Log.d(TAG, "No response!");
                answerNoUpdate();
                return;
            }
            BaseUpdateInfo updateInfo = parser.parse(response);
            if (updateInfo != null) {
                UpdateChecker updateChecker = mAppUpdater.getUpdateChecker();
                // A missing UpdateChecker counts as update needed: with parsed info and no
                // checker, needUpdate is true.
                boolean needUpdate = updateChecker == null || updateChecker.checkUpdate(updateInfo);
                mAppUpdater.getFlutterAppUpdater().onResponse(needUpdate, mAppUpdater, updateInfo);
            } else {
                answerNoUpdate();
            }
        } catch (RuntimeException e) {
            // Exceptions from parse, checkUpdate or the callback land here and become a no-update
            // answer.
            e.printStackTrace();
            answerNoUpdate();
        }
    }

    /** A check that gives no usable answer still answers the waiting caller: no update. */
    private void answerNoUpdate() {
        // With no Flutter updater set, nobody is told.
        if (mAppUpdater.getFlutterAppUpdater() != null) {
            mAppUpdater.getFlutterAppUpdater().onResponse(false, mAppUpdater, null);
        }
    }
}
