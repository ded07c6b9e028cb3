/* Stand-in for the APM SDK's application trace hook: records the launch spans for the APM stand-in. */
package com.bytedance.apm.agent.v2.instrumentation;

import com.bytedance.apm.Apm;

public class AppAgent {
    public static void onTrace(String method, boolean begin) {
        Apm.getInstance().trace("Application", method, begin);
    }
}
