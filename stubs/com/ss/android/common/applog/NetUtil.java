/* Stand-in for the legacy common-parameter helper (same work as NetUtilWrapper). */
package com.ss.android.common.applog;

import com.ss.android.common.AppContext;

public class NetUtil {
    public static void setAppContext(AppContext context) {
        NetUtilWrapper.setAppContext(context);
    }

    public static String addCommonParams(String url, boolean post) {
        return NetUtilWrapper.addCommonParams(url, post);
    }
}
