package com.draberen.start;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView engine's part of the host: every page the app loads into a WebView with a client
 * loads successfully, so the client hears onPageStarted and onPageFinished as on a device.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        performSuccessfulPageLoadClientCallbacks();
    }
}
