/*
 * Gates the next screen behind a consent dialog. If consent is already stored, it forwards at
 * once; otherwise a presenter fetches agreement text and reports back through onUpdateView.
 * Non-empty text loads into an off-screen WebView, which becomes the dialog body only if it
 * finishes loading within a short timeout. Empty text or a slow load falls back to a dialog built
 * from a string resource, with tappable policy and license links. Both dialogs share one builder:
 * accept stores consent and forwards, while decline or Back ends the process.
 */
package com.draberen.mall.agreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bytedance.mpaas.app.R;
import com.bytedance.mpaas.utils.PrivacyUtils;
import com.draberen.mall.common.MallApplication;
import com.draberen.mall.common.tools.Utils;

public class PrivacyAgreementActivity extends Activity implements IView {

    private static final String TAG = "PrivacyAgreement";
    /**
     * Milliseconds the online page gets between starting and finishing before the local dialog is
     * shown instead.
     */
    private static int TIME_OUT = 250;
    /**
     * Message code for the fallback timer, used both to post it and to test whether it is still
     * pending.
     */
    private static int MESSAGE_WHAT_DIALOG_LOCAL = 200;
    /**
     * Only created on the not-yet-agreed path, which is why every use checks for null.
     */
    private UIHandler mUIHander = null;
    private AgreementPresenter mPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // On the agreed path neither the handler nor the presenter is created, and onDestroy then
        // skips both.
        if (!PrivacyUtils.isUserAgreed()) {
            mUIHander = new UIHandler();
            mPresenter = new AgreementPresenter(this);
            mPresenter.execute();
        } else {
            AgreementPresenter.startFlutterActivity(this);
        }
    }

    @Override
    public void onUpdateView(String result) {
        // A null or empty result means no online text is available, so the text from resources is
        // used.
        if (TextUtils.isEmpty(result)) {
            showLocalAgreementDialog();
        } else {
            showOnlineAgreementDialog(result);
        }
    }

    protected void showOnlineAgreementDialog(String page) {
        try {
            // The view is inflated with the application context and is only attached to a dialog
            // later, in onPageFinished.
            final View contentView = View.inflate(MallApplication.getApplication(), R.layout.webview, null);
            WebView webView = (WebView) contentView.findViewById(R.id.webView);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (mUIHander != null) {
                        // Starts the fallback timer: if the page has not finished within the
                        // timeout, the handler shows the local dialog.
                        mUIHander.sendEmptyMessageDelayed(MESSAGE_WHAT_DIALOG_LOCAL, TIME_OUT);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The online dialog is shown only while the timer is still pending. For
                    // example, finishing after 100 ms cancels the timer and shows this view.
                    // Finishing after 400 ms finds the timer already fired and the local dialog
                    // up, so nothing more happens.
                    if (mUIHander != null && mUIHander.hasMessages(MESSAGE_WHAT_DIALOG_LOCAL)) {
                        mUIHander.removeMessages(MESSAGE_WHAT_DIALOG_LOCAL);
                        showAlertDialog(null, contentView);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links tapped inside the page open in a separate activity instead of this
                    // WebView. The two known agreement pages get a localized title; any other link
                    // gets a null title. Returning true keeps the WebView from navigating.
                    String title = null;
                    if (TextUtils.equals(url, "https://resource.mall.example/docs/agreement_cn.html")) {
                        title = MallApplication.getApplication().getResources().getString(R.string.setting_user_license);
                    } else if (TextUtils.equals(url, "https://resource.mall.example/docs/policy_cn.html")) {
                        title = MallApplication.getApplication().getResources().getString(R.string.setting_private_policy);
                    }
                    AgreementPresenter.startAgreementActivity(PrivacyAgreementActivity.this, title, url);
                    return true;
                }
            });
            // Loads the HTML string with no base URL, which drives the page callbacks above.
            webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLocalAgreementDialog() {
        String message = getString(R.string.license_prompt_message);
        // Null when the activity is finishing or destroyed, in which case no links are attached.
        final AlertDialog alertDialog = showAlertDialog(message, null);
        if (alertDialog != null) {
            // The two arrays are parallel. Index 0 pairs the policy link text with its screen
            // title, and index 1 does the same for the license.
            String[] msgNames = new String[]{getString(R.string.private_policy), getString(R.string.user_license)};
            final String[] msgHanlders = new String[]{getString(R.string.setting_private_policy), getString(R.string.setting_user_license)};
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            SpannableString sp = new SpannableString(message);
            for (int i = 0; i < msgNames.length; i++) {
                String msgName = msgNames[i];
                final String msgHandler = msgHanlders[i];
                // Only the first occurrence of each link text in the message becomes clickable.
                final int start = message.indexOf(msgName);
                sp.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (widget instanceof TextView) {
                            ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                        }
                        String url;

                        // Picks the policy or license document by comparing the title captured for
                        // this span.
                        boolean isPolicy = TextUtils.equals(msgHandler, getResources().getString(R.string.setting_private_policy));

                        // With a network the documents come from the web; without one, bundled
                        // asset copies are opened.
                        if (Utils.INSTANCE.isNetworkConnected(MallApplication.sApplication)) {
                            if (isPolicy) {
                                url = "https://resource.mall.example/docs/policy_cn.html";
                            } else {
                                url = "https://resource.mall.example/docs/agreement_cn.html";
                            }
                        } else {
                            if (isPolicy) {
                                url = "file:///android_asset/html/smartisan_policy_cn.html";
                            } else {
                                url = "file:///android_asset/html/smartisan_agreement_cn.html";
                            }
                        }
                        AgreementPresenter.startAgreementActivity(PrivacyAgreementActivity.this, msgHandler, url);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Replaces the base styling entirely, so links are drawn blue with no
                        // underline and no shadow.
                        ds.setColor(Color.BLUE);
                        ds.clearShadowLayer();
                    }
                }, start, start + msgName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Spans only respond to taps once the movement method is set; highlight color 0 hides
            // the tap highlight.
            textView.setHighlightColor(0);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(sp);
        }
    }

    private AlertDialog showAlertDialog(String message, View view) {
        if (!isFinishing() && !isDestroyed()) {
            // With neither text nor a view there is nothing to show, so the activity just closes.
            if (TextUtils.isEmpty(message) && view == null) {
                finish();
                return null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
            builder.setTitle(R.string.license_prompt_title);

            // Text takes priority; the custom view is used only when the message is empty.
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            } else {
                builder.setView(view);
            }

            builder.setPositiveButton(R.string.license_prompt_done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Consent is persisted before forwarding, so the next launch takes the agreed
                    // path in onCreate.
                    PrivacyUtils.setUserAgreed(true);
                    dialog.dismiss();
                    AgreementPresenter.startFlutterActivity(PrivacyAgreementActivity.this);
                }
            });
            builder.setNegativeButton(R.string.license_prompt_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining ends the whole process, not just this screen.
                    finish();
                    System.exit(0);
                }
            });
            AlertDialog alertDialog = builder.create();
            // Outside taps cannot close the dialog, so it ends only through a button or Back, and
            // Back also exits.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // A repeat count of 0 limits this to the first event of a Back press.
                    // Returning false leaves the key to the dialog's normal handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        dialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                    return false;
                }
            });
            alertDialog.show();
            return alertDialog;
        }
        return null;
    }

    private class UIHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Reached only when the online page did not finish within the timeout.
            if (msg.what == MESSAGE_WHAT_DIALOG_LOCAL) {
                showLocalAgreementDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing pending messages keeps the fallback timer from firing after the activity is
        // destroyed.
        if (mUIHander != null) {
            mUIHander.removeCallbacksAndMessages(null);
        }
        if (mPresenter != null) {
            mPresenter.quit();
        }
    }
}
