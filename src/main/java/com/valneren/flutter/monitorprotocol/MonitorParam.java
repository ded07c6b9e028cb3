/*
 * Holds the arguments of one monitor call as public fields that a MonitorProtocol implementation
 * reads. Callers fill a Builder through its chained setters and then call build(), which copies
 * every field into a fresh MonitorParam. The builder can therefore be reused and built again, and
 * setter calls made afterwards do not reach params already built. Only references are copied, so a
 * JSONObject or Map passed in is shared by the builder and by every param built from it.
 */
package com.valneren.flutter.monitorprotocol;

import com.valneren.flutter.commonprotocol.ExecutionResult;

import org.json.JSONObject;

import java.util.Map;

/**
 * Carrier of one monitor call, built with newMonitorParam(); unset fields stay null (0 for numbers).
 */
public class MonitorParam {
    public String logType;
    public JSONObject extJson;
    public String serviceName;
    /**
     * status and the two times are primitives, so an unset one reads as 0, not null.
     */
    public int status;
    public JSONObject category;
    public JSONObject metric;
    public JSONObject extraLog;
    public ExecutionResult result;
    public String scene;
    public long beginTime;
    public long endTime;
    public String metricSwitchName;
    public JSONObject extraValue;
    public JSONObject extraStatus;
    public Map<String, Object> dartErrorDetails;
    public JSONObject duration;

    /**
     * Private, so instances come only from a Builder.
     */
    private MonitorParam() {
    }

    public static Builder newMonitorParam() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Scratch instance the setters write into; it is never handed out itself, and build()
         * returns copies of it.
         */
        private final MonitorParam p = new MonitorParam();

        private Builder() {
        }

        /**
         * Field-by-field copy: a field added to MonitorParam also needs a line here and a setter,
         * or build() leaves it at its default.
         */
        public MonitorParam build() {
            MonitorParam out = new MonitorParam();
            out.logType = p.logType;
            out.extJson = p.extJson;
            out.serviceName = p.serviceName;
            out.status = p.status;
            out.category = p.category;
            out.metric = p.metric;
            out.extraLog = p.extraLog;
            out.result = p.result;
            out.scene = p.scene;
            out.beginTime = p.beginTime;
            out.endTime = p.endTime;
            out.metricSwitchName = p.metricSwitchName;
            out.extraValue = p.extraValue;
            out.extraStatus = p.extraStatus;
            out.dartErrorDetails = p.dartErrorDetails;
            out.duration = p.duration;
            return out;
        }

        public Builder logType(String v) { p.logType = v; return this; }

        public Builder extJson(JSONObject v) { p.extJson = v; return this; }

        public Builder serviceName(String v) { p.serviceName = v; return this; }

        public Builder status(int v) { p.status = v; return this; }

        public Builder category(JSONObject v) { p.category = v; return this; }

        public Builder metric(JSONObject v) { p.metric = v; return this; }

        public Builder extraLog(JSONObject v) { p.extraLog = v; return this; }

        public Builder result(ExecutionResult v) { p.result = v; return this; }

        public Builder scene(String v) { p.scene = v; return this; }

        public Builder beginTime(long v) { p.beginTime = v; return this; }

        public Builder endTime(long v) { p.endTime = v; return this; }

        public Builder metricSwitchName(String v) { p.metricSwitchName = v; return this; }

        public Builder extraValue(JSONObject v) { p.extraValue = v; return this; }

        public Builder extraStatus(JSONObject v) { p.extraStatus = v; return this; }

        public Builder dartErrorDetails(Map<String, Object> v) { p.dartErrorDetails = v; return this; }

        public Builder duration(JSONObject v) { p.duration = v; return this; }
    }
}
