/* Stand-in for the app-common LoadUrlUtils: loads a URL into a WebView (javascript: URLs are evaluated). */
package com.ss.android.common.util;

import android.webkit.WebView;

public class LoadUrlUtils {
    public static void loadUrl(WebView webView, String url) {
        if (webView == null || url == null) {
            return;
        }
        if (url.startsWith("javascript:")) {
            webView.evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            webView.loadUrl(url);
        }
    }
}
