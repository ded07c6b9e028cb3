/* Stand-in for the legacy analytics' cloud id source. */
package com.ss.android.common.applog;

public interface IAliYunHandler {
    String getCloudUUID();
}
