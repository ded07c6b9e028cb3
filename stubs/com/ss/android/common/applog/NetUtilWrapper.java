/* Stand-in for the legacy common-parameter helper over the new analytics SDK. */
package com.ss.android.common.applog;

import com.ss.android.common.AppContext;

public class NetUtilWrapper {
    private static volatile AppContext sAppContext;

    public static void setAppContext(AppContext context) {
        sAppContext = context;
    }

    public static AppContext getAppContext() {
        return sAppContext;
    }

    public static String addCommonParams(String url, boolean post) {
        return com.bytedance.applog.AppLog.addCommonParams(url, post);
    }

    public static void appendCommonParams(StringBuilder url, boolean hasQuestionMark) {
        if (url == null) {
            return;
        }
        String full = com.bytedance.applog.AppLog.addCommonParams(hasQuestionMark ? url.toString() : url + "?", true);
        url.setLength(0);
        url.append(full.replace("?&", "?"));
    }
}
