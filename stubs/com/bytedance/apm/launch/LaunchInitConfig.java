/* Stand-in for the APM SDK's launch-analysis settings. */
package com.bytedance.apm.launch;

public class LaunchInitConfig {
    public final boolean collectNet;
    public final boolean collectPerf;
    public final boolean collectTiming;
    public final long maxCollectTimeMs;

    LaunchInitConfig(Builder b) {
        collectNet = b.net;
        collectPerf = b.perf;
        collectTiming = b.timing;
        maxCollectTimeMs = b.max;
    }

    public static class Builder {
        boolean net;
        boolean perf;
        boolean timing;
        long max = 10_000;

        public Builder collectNetData() { net = true; return this; }
        public Builder collectPerfData() { perf = true; return this; }
        public Builder collectTimingTrace() { timing = true; return this; }
        public Builder setMaxCollectTimeMs(long ms) { max = ms; return this; }
        public LaunchInitConfig build() { return new LaunchInitConfig(this); }
    }
}
