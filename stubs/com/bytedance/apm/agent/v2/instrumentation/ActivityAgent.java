/* Stand-in for the APM SDK's activity trace hook: records the activity spans for the APM stand-in. */
package com.bytedance.apm.agent.v2.instrumentation;

import com.bytedance.apm.Apm;

public class ActivityAgent {
    public static void onTrace(String activity, String method, boolean begin) {
        Apm.getInstance().trace(activity, method, begin);
    }
}
