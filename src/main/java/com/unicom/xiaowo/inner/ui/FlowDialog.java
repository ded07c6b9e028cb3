package com.unicom.xiaowo.inner.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unicom.xiaowo.inner.session.IpFlowSdk;

/**
 * The operator's page (order, unorder, activate, flow query) in a full-screen WebView dialog.
 * The page reports its outcome through the script object "WoFlow":
 * {@code WoFlow.reportAuthResult(type, code, phoneNumber, idKey)} and closes with {@code WoFlow.close()}.
 */
public class FlowDialog {
    private final Context context;
    private final Dialog dialog;
    private final WebView webView;
    private String url;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public FlowDialog(Context context, String url) {
        this.context = context;
        this.url = url;
        dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), "WoFlow");
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
    }

    public void show() {
        dialog.show();
        webView.loadUrl(url);
    }

    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        webView.destroy();
    }

    /** Loads the current page again (the session's state changed). */
    public void refresh() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    public void loadUrl(String newUrl) {
        url = newUrl;
        webView.loadUrl(newUrl);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public WebView getWebView() {
        return webView;
    }

    /** The script object the operator's page calls. */
    public final class Bridge {
        @JavascriptInterface
        public void reportAuthResult(int type, int code, String phoneNumber, String idKey) {
            IpFlowSdk.getInstance().reportAuthResult(context, type, code, phoneNumber, idKey);
        }

        @JavascriptInterface
        public void close() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    FlowDialog.this.close();
                }
            });
        }
    }
}
