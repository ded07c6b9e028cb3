/* Stand-in for the APM SDK's per-report parameters, read each time a batch header is built. */
package com.bytedance.apm.core;

import java.util.Map;

public interface IDynamicParams {
    Map<String, String> getCommonParams();

    String getSessionId();

    long getUid();
}
