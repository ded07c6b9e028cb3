package com.bytedance.flutter.vessel.route;

/**
 * How long a Flutter view or engine is kept once its last page is gone: negative keeps it, 0
 * destroys it at once, a positive value waits that many milliseconds.
 */
public class RouteDestroyConfig {

    /** Kept forever, so the next page of the same token starts at once. */
    public static final RouteDestroyConfig DEFAULT_CONFIG = new RouteDestroyConfig(-1);

    private final long mRetainTimeMillis;

    public RouteDestroyConfig(long retainTimeMillis) {
        mRetainTimeMillis = retainTimeMillis;
    }

    public long getRetainTimeMillis() {
        return mRetainTimeMillis;
    }
}
