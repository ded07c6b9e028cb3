/*
 * Turns per-tag logging statistics, each a tag with its call count and average message length,
 * into MonitorUtils monitor events that map tags to numbers. The large-statement report includes
 * every tag. The two frequency reports keep only tags whose count reaches a set share of a total,
 * and they send nothing when that total is under a threshold. A null or empty list still sends the
 * event with an empty map. A JSONException is swallowed and no event is sent.
 */
package com.bytedance.article.common.monitor;

import kotlin.Triple;

import com.bytedance.framwork.core.monitor.MonitorUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TLogMonitor {

    private static final String LOG_REPORT_LARGE_STMT = "log_report_large_stmt";
    private static final String LOG_REPORT_HF_STMT = "log_report_hf_stmt";
    private static final String LOG_REPORT_KEY_LEVEL_HF_STMT = "log_report_key_level_hf_stmt";
    private static final String LOG_REPORT_MAX_SPEED_HF_STMT = "log_report_max_speed_hf_stmt";

    private static final int HF_LOG_THRESHOLD = 300;
    private static final int KEY_LEVEL_HF_LOG_THRESHOLD = 40;
    private static final float HF_LOG_RATIO = 0.1f;
    private static final float KEY_LEVEL_HF_LOG_RATIO = 0.3f;

    private static final int SPEED_LOG_THRESHOLD = 100;
    private static final float SPEED_LOG_RATIO = 0.1f;

    /**
     * 日志量大的stmt
     *
     * @param stmtList Triple<String, Integer, Integer> 分别对应： stmt标签， 调用次数， msg平均长度
     */
    public static void onEventReportLargeStmt(List<Triple<String, Integer, Integer>> stmtList) {
        JSONObject extraValues = new JSONObject();
        try {
            if (stmtList != null && !stmtList.isEmpty()) {
                for (Triple<String, Integer, Integer> stmtInfo : stmtList) {
                    // The value reported is the average length, not the call count. A repeated tag
                    // overwrites its earlier entry.
                    extraValues.put(stmtInfo.getFirst(), stmtInfo.getThird());
                }
            }
            MonitorUtils.monitorEvent(LOG_REPORT_LARGE_STMT, null, extraValues, null);
        } catch (JSONException e) {
        }
    }

    /**
     * 日志频率高的stmt
     *
     * @param stmtList     Triple<String, Integer, Integer> 分别对应： stmt标签， 调用次数， msg平均长度
     * @param isKeyLogTime 是否使用关键级别的阈值与比例
     */
    public static void onEventReportHFStmt(List<Triple<String, Integer, Integer>> stmtList, boolean isKeyLogTime) {
        JSONObject extraValues = new JSONObject();
        try {
            if (stmtList != null && !stmtList.isEmpty()) {
                // total is the sum of all call counts in the list. If it is under 40 (key level)
                // or 300, the method returns before any event is sent.
                int total = 0;
                for (Triple<String, Integer, Integer> stmtInfo : stmtList) {
                    total += stmtInfo.getSecond();
                }
                if (total < (isKeyLogTime ? KEY_LEVEL_HF_LOG_THRESHOLD : HF_LOG_THRESHOLD)) {
                    return;
                }
                for (Triple<String, Integer, Integer> stmtInfo : stmtList) {
                    // For example, with a normal total of 500 and a ratio of 0.1, only tags with
                    // at least 50 calls are kept. With a key-level total of 100 and a ratio of
                    // 0.3, a tag needs at least 30.
                    if (stmtInfo.getSecond() >= total * ((isKeyLogTime ? KEY_LEVEL_HF_LOG_RATIO : HF_LOG_RATIO))) {
                        extraValues.put(stmtInfo.getFirst(), stmtInfo.getSecond());
                    }
                }
            }
            MonitorUtils.monitorEvent(isKeyLogTime ? LOG_REPORT_KEY_LEVEL_HF_STMT : LOG_REPORT_HF_STMT, null, extraValues, null);
        } catch (JSONException e) {
        }
    }

    /**
     * 日志写入速度最高的stmt
     *
     * @param total    日志总数，低于阈值时不上报
     * @param stmtList Triple<String, Integer, Integer> 分别对应： stmt标签， 调用次数， msg平均长度
     */
    public static void onEventReportSpeedHFStmt(int total, List<Triple<String, Integer, Integer>> stmtList) {
        JSONObject extraValues = new JSONObject();
        try {
            if (stmtList != null && !stmtList.isEmpty()) {
                // The threshold check uses the total passed in by the caller, but the share is
                // measured against hitCount, the list's own summed counts. For example, if
                // hitCount is 200, only tags with at least 20 calls are kept.
                if (total < SPEED_LOG_THRESHOLD) {
                    return;
                }
                int hitCount = 0;
                for (Triple<String, Integer, Integer> stmtInfo : stmtList) {
                    hitCount += stmtInfo.getSecond();
                }
                for (Triple<String, Integer, Integer> stmtInfo : stmtList) {
                    if (stmtInfo.getSecond() >= hitCount * SPEED_LOG_RATIO) {
                        extraValues.put(stmtInfo.getFirst(), stmtInfo.getSecond());
                    }
                }
            }
            MonitorUtils.monitorEvent(LOG_REPORT_MAX_SPEED_HF_STMT, null, extraValues, null);
        } catch (JSONException e) {
        }
    }
}
