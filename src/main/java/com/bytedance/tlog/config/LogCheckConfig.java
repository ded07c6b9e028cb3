/*
 * Holds the switches and thresholds for log checking, with the field initializers as defaults,
 * plus the JSON they were parsed from. The nested converter turns a stored JSON string into an
 * instance and overrides a field only when its key is present. It turns an instance back into text
 * by returning that original JSON rather than the fields.
 */
package com.bytedance.tlog.config;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.news.common.settings.api.annotation.ITypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class LogCheckConfig {
    private static final String KEY_LOG_CHECK_SWITCH = "tlog_log_check_switch";
    private static final String KEY_LOG_CHECK_MIN_LEVEL = "tlog_log_check_min_level";
    private static final String KEY_LOG_CHECK_MAX_LEVEL = "tlog_log_check_max_level";

    private static final String KEY_LOG_CHECK_REPORT_INTERVAL_BY_TIME = "tlog_log_check_report_interval_time";
    private static final String KEY_LOG_CHECK_REPORT_INTERVAL_BY_LOG_COUNT = "tlog_log_check_report_interval_log_count";

    private static final String KEY_LOG_CHECK_SPEED_THRESHOLD = "tlog_log_check_report_speed_threshold";

    private static final String KEY_LOG_CHECK_STACKTRACE_SWITCH = "tlog_log_check_stacktrace_switch";

    private static final String TAG = "TLog:LogCheckConfig";

    public static final LogCheckConfig NULL = null;

    public boolean checkSwitch = false;
    public int minLevel = 4;
    public int maxLevel = 7;
    public int reportIntervalByTime = 10;
    public int reportIntervalByLogCount = 500;
    public int reportSpeedThreshold = 1000;
    public boolean stacktraceSwitch = true;
    /**
     * The parsed source object; null when the instance was built from empty or unparsable input,
     * in which case toJsonString yields an empty string.
     */
    public JSONObject js;

    public LogCheckConfig(JSONObject js) {
        this.js = js;
    }

    @Override
    public String toString(){
        return "LogCheckConfig{" +
                "checkSwitch=" + checkSwitch +
                ", minLevel=" + minLevel +
                ", maxLevel=" + maxLevel +
                ", reportIntervalByTime=" + reportIntervalByTime +
                ", reportIntervalByLogCount=" + reportIntervalByLogCount +
                ", stacktraceSwitch=" + stacktraceSwitch +
                '}';
    }

    /**
     * Because this returns js and not the fields, changing a field after parsing does not change
     * what from() writes back.
     */
    public String toJsonString() {
        if (this.js == null) {
            return "";
        } else {
            return this.js.toString();
        }
    }

    public static class LogCheckConfigConverter implements ITypeConverter<LogCheckConfig> {

        @Override
        public LogCheckConfig to(String jsonString) {
            TLog.i(TAG, "[to] JSONObject String: " + jsonString);
            JSONObject jsonObject = null;
            // Starts from the defaults with js null, so null, empty or unparsable input returns
            // this default object rather than null.
            LogCheckConfig logCheckConfig = new LogCheckConfig(null);
            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    // A parse failure is logged and leaves jsonObject null, which skips every
                    // override below.
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    TLog.e(TAG, "[to] JSONObject parse error.", e);
                }

                if (jsonObject != null) {
                    logCheckConfig.js = jsonObject;

                    // Each override is guarded by has(), so an absent key keeps the initializer
                    // value; the fallback passed to optInt or optBoolean is used only when the key
                    // is present but its value can't be read as that type. For example
                    // {"tlog_log_check_switch":true,"tlog_log_check_min_level":"5"} gives
                    // checkSwitch true and minLevel 5, since org.json coerces the numeric string,
                    // with every other field at its default.
                    if (jsonObject.has(KEY_LOG_CHECK_MIN_LEVEL)) {
                        logCheckConfig.minLevel = jsonObject.optInt(KEY_LOG_CHECK_MIN_LEVEL, 4);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_MAX_LEVEL)) {
                        logCheckConfig.maxLevel = jsonObject.optInt(KEY_LOG_CHECK_MAX_LEVEL, 6);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_SWITCH)) {
                        logCheckConfig.checkSwitch = jsonObject.optBoolean(KEY_LOG_CHECK_SWITCH, false);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_STACKTRACE_SWITCH)) {
                        logCheckConfig.stacktraceSwitch = jsonObject.optBoolean(KEY_LOG_CHECK_STACKTRACE_SWITCH, true);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_REPORT_INTERVAL_BY_LOG_COUNT)) {
                        logCheckConfig.reportIntervalByLogCount = jsonObject.optInt(KEY_LOG_CHECK_REPORT_INTERVAL_BY_LOG_COUNT, 1000);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_REPORT_INTERVAL_BY_TIME)) {
                        logCheckConfig.reportIntervalByTime = jsonObject.optInt(KEY_LOG_CHECK_REPORT_INTERVAL_BY_TIME, 30);
                    }

                    if (jsonObject.has(KEY_LOG_CHECK_SPEED_THRESHOLD)) {
                        logCheckConfig.reportSpeedThreshold = jsonObject.optInt(KEY_LOG_CHECK_SPEED_THRESHOLD, 1000);
                    }
                }
                return logCheckConfig;
            } else {
                return logCheckConfig;
            }
        }

        @Override
        public String from(LogCheckConfig defaultValue) {
            // Returns the original JSON text, or an empty string for a config built from empty or
            // unparsable input.
            return defaultValue.toJsonString();
        }
    }
}
