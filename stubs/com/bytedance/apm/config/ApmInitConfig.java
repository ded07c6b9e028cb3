/* Stand-in for the APM SDK's init settings. */
package com.bytedance.apm.config;

import com.bytedance.apm.launch.LaunchInitConfig;

public class ApmInitConfig {
    public final LaunchInitConfig launchInitConfig;

    ApmInitConfig(Builder b) {
        launchInitConfig = b.launch;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        LaunchInitConfig launch;

        public Builder launchInitConfig(LaunchInitConfig c) { launch = c; return this; }
        public ApmInitConfig build() { return new ApmInitConfig(this); }
    }
}
