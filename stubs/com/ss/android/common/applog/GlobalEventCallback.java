/* Stand-in for the legacy analytics' global event callback. */
package com.ss.android.common.applog;

public interface GlobalEventCallback {
    void onEvent(String category, String tag, String label, long value, long extValue, boolean isDouble, String extJson);
}
