/* Stand-in for the APM SDK's start settings: the report header values and the detectors asked for. */
package com.bytedance.apm.config;

import com.bytedance.apm.core.IDynamicParams;
import com.bytedance.apm.listener.IApmLogListener;
import com.bytedance.apm.listener.IApmStartListener;

public class ApmStartConfig {
    public final int aid;
    public final String appVersion;
    public final String channel;
    public final String updateVersionCode;
    public final String deviceId;
    public final boolean useDefaultTTNetImpl;
    public final boolean batteryDetect;
    public final boolean blockDetect;
    public final boolean trafficDetect;
    public final boolean exceptionTrafficDetect;
    public final long blockThresholdMs;
    public final IDynamicParams dynamicParams;
    public final IApmStartListener startListener;
    public final IApmLogListener logListener;

    ApmStartConfig(Builder b) {
        aid = b.aid;
        appVersion = b.appVersion;
        channel = b.channel;
        updateVersionCode = b.updateVersionCode;
        deviceId = b.deviceId;
        useDefaultTTNetImpl = b.ttnet;
        batteryDetect = b.battery;
        blockDetect = b.block;
        trafficDetect = b.traffic;
        exceptionTrafficDetect = b.exTraffic;
        blockThresholdMs = b.blockMs;
        dynamicParams = b.dynamic;
        startListener = b.start;
        logListener = b.log;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        int aid;
        String appVersion;
        String channel;
        String updateVersionCode;
        String deviceId;
        boolean ttnet;
        boolean battery;
        boolean block;
        boolean traffic;
        boolean exTraffic;
        long blockMs = 2500;
        IDynamicParams dynamic;
        IApmStartListener start;
        IApmLogListener log;

        public Builder aid(int v) { aid = v; return this; }
        public Builder appVersion(String v) { appVersion = v; return this; }
        public Builder channel(String v) { channel = v; return this; }
        public Builder updateVersionCode(String v) { updateVersionCode = v; return this; }
        public Builder deviceId(String v) { deviceId = v; return this; }
        public Builder useDefaultTTNetImpl(boolean v) { ttnet = v; return this; }
        public Builder batteryDetect(boolean v) { battery = v; return this; }
        public Builder blockDetect(boolean v) { block = v; return this; }
        public Builder enableTrafficDetect(boolean v) { traffic = v; return this; }
        public Builder exceptionTrafficDetect(boolean v) { exTraffic = v; return this; }
        public Builder blockThresholdMs(long v) { blockMs = v; return this; }
        public Builder dynamicParams(IDynamicParams v) { dynamic = v; return this; }
        public Builder apmStartListener(IApmStartListener v) { start = v; return this; }
        public Builder apmLogListener(IApmLogListener v) { log = v; return this; }
        public ApmStartConfig build() { return new ApmStartConfig(this); }
    }
}
