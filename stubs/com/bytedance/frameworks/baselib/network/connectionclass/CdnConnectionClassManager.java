/*
 * Stand-in for the network base library's bandwidth estimate for CDN (image) requests: a moving average (kbit/s) of the
 * samples the HTTP client reports, classed as POOR < 150 <= MODERATE < 550 <= GOOD < 2000 <= EXCELLENT.
 */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class CdnConnectionClassManager {
    private static final CdnConnectionClassManager INSTANCE = new CdnConnectionClassManager();
    private double mKbps = -1;

    public static CdnConnectionClassManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addBandwidth(long bytes, long timeMs) {
        if (timeMs <= 0 || bytes <= 0) {
            return;
        }
        double kbps = bytes * 8.0 / timeMs;
        mKbps = mKbps < 0 ? kbps : mKbps * 0.8 + kbps * 0.2;
    }

    public synchronized double getDownloadKBitsPerSecond() {
        return mKbps;
    }

    public synchronized ConnectionQuality getCurrentBandwidthQuality() {
        if (mKbps < 0) return ConnectionQuality.UNKNOWN;
        if (mKbps < 150) return ConnectionQuality.POOR;
        if (mKbps < 550) return ConnectionQuality.MODERATE;
        if (mKbps < 2000) return ConnectionQuality.GOOD;
        return ConnectionQuality.EXCELLENT;
    }
}
