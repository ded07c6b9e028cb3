/* Stand-in for the wschannel SDK: what one channel connects with (ids, app info, urls, extras). */
package com.bytedance.common.wschannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelInfo {
    public final int channelId;
    public int aid;
    public String deviceId;
    public String installId;
    public int appVersion;
    public int fpid;
    public String appKey;
    public Map<String, String> extras = new HashMap<>();
    public List<String> urls = new ArrayList<>();

    private ChannelInfo(int channelId) {
        this.channelId = channelId;
    }

    public static class Builder {
        private final ChannelInfo info;

        private Builder(int channelId) {
            info = new ChannelInfo(channelId);
        }

        public static Builder create(int channelId) {
            return new Builder(channelId);
        }

        public Builder setAid(int aid) {
            info.aid = aid;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder setInstallId(String installId) {
            info.installId = installId;
            return this;
        }

        public Builder setAppVersion(int appVersion) {
            info.appVersion = appVersion;
            return this;
        }

        public Builder setFPID(int fpid) {
            info.fpid = fpid;
            return this;
        }

        public Builder setAppKey(String appKey) {
            info.appKey = appKey;
            return this;
        }

        public Builder extras(Map<String, String> extras) {
            if (extras != null) {
                info.extras.putAll(extras);
            }
            return this;
        }

        public Builder urls(List<String> urls) {
            if (urls != null) {
                info.urls.addAll(urls);
            }
            return this;
        }

        public ChannelInfo builder() {
            return info;
        }
    }
}
