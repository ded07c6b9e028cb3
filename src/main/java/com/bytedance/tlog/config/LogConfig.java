/*
 * Holds a forced on/off override for logging, a level and a set of blacklisted tags, plus the JSON
 * they came from. Its converter parses a stored JSON string into an instance and serializes it
 * back by returning that same JSON.
 */
package com.bytedance.tlog.config;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.news.common.settings.api.annotation.ITypeConverter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogConfig {
    private static final String KEY_FORCE_CLOSE = "force_close_alog";
    private static final String KEY_BLACK_TAG_SET = "log_tag_black_list";
    private static final String KEY_LOG_LEVEL = "alog_log_level";
    private static final String TAG = "TLog:LogConfig";

    public static final LogConfig NULL = null;

    /**
     * Boxed so that null means the key was absent, which stays distinct from an explicit false.
     */
    public Boolean forceCloseLog = null;

    public int logLevel = 4;
    /**
     * Filled only by the converter; stays empty when the key is missing.
     */
    public Set<String> logTagBlackListSet = new HashSet<>();
    public JSONObject js;

    public LogConfig(JSONObject js) {
        this.js = js;
    }

    @Override
    public String toString() {
        return "LogConfig{" +
                "forceCloseLog=" + forceCloseLog +
                ", logLevel=" + logLevel +
                ", logTagBlackListSet=" + logTagBlackListSet +
                '}';
    }


    public String toJsonString() {
        if (this.js == null) {
            return "";
        } else {
            return this.js.toString();
        }
    }

    public static class LogConfigConverter implements ITypeConverter<LogConfig> {

        @Override
        public LogConfig to(String jsonString) {
            TLog.i(TAG, "[to] JSONObject String: " + jsonString);
            JSONObject jsonObject = null;
            // Null, empty or unparsable input returns this object with js null, logLevel 4,
            // forceCloseLog null and an empty blacklist.
            LogConfig logConfig = new LogConfig(null);
            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    TLog.e(TAG, "[to] JSONObject parse error.", e);
                }

                if (jsonObject != null) {
                    logConfig.js = jsonObject;
                    logConfig.logLevel = jsonObject.optInt(KEY_LOG_LEVEL, -1);
                    if (jsonObject.has(KEY_FORCE_CLOSE)) {
                        logConfig.forceCloseLog = jsonObject.optBoolean(KEY_FORCE_CLOSE, false);
                    }

                    // The blacklist accepts either an array or a single string: ["net","db","net"]
                    // gives the set {net, db}, with duplicates collapsing, while "net" gives
                    // {net}; an empty string adds nothing.
                    if (jsonObject.has(KEY_BLACK_TAG_SET)) {
                        JSONArray jsonArray = jsonObject.optJSONArray(KEY_BLACK_TAG_SET);
                        if(jsonArray != null){
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String tag = jsonArray.optString(i);
                                logConfig.logTagBlackListSet.add(tag);
                            }
                        }else{
                            String tag = jsonObject.optString(KEY_BLACK_TAG_SET);
                            if(tag != null && !tag.isEmpty()){
                                logConfig.logTagBlackListSet.add(tag);
                            }
                        }
                    }
                }
                return logConfig;
            } else {
                return logConfig;
            }
        }

        @Override
        public String from(LogConfig defaultValue) {
            // Writes back js, so field changes made after parsing are not persisted.
            return defaultValue.toJsonString();
        }
    }
}
