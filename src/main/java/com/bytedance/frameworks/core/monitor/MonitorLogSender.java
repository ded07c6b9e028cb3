package com.bytedance.frameworks.core.monitor;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.ss.android.common.AbsApiThread;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Posts one packed batch of monitor logs (gzip JSON) to the monitor collector, trying each report
 * URL in order until one accepts it.
 */
public final class MonitorLogSender {
    private static final int MAX_ANSWER = 64 * 1024;
    private static volatile List<String> sReportUrls = Collections.singletonList(MonitorUtils.DEFAULT_REPORT_URL);

    private MonitorLogSender() {
    }

    /** Replaces the report URLs; a null or empty list keeps the current ones. */
    public static void setReportUrls(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            sReportUrls = urls;
        }
    }

    /** True when a collector answered success. */
    public static boolean send(String json) {
        if (json == null || json.isEmpty()) {
            return false;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        for (String url : sReportUrls) {
            try {
                String answer = com.ss.android.common.util.NetworkUtils.executePost(MAX_ANSWER, url, body,
                        NetworkUtils.CompressType.GZIP, "application/json; charset=utf-8");
                if (AbsApiThread.isApiSuccess(answer)) {
                    return true;
                }
            } catch (Exception e) {
                // try the next URL
            }
        }
        return false;
    }
}
