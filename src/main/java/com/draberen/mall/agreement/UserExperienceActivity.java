/*
 * Shows a title and a web page passed in through the launch intent, with JavaScript, form-data
 * saving and wide viewport turned off. It closes itself when no URL is given. Every finish,
 * including the back icon, plays a slide-out animation. setMaxTextSize scales a size by screen
 * density and applies it through reflection, but only on phones the utility recognizes.
 */
package com.draberen.mall.agreement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.common.utility.Logger;
import com.bytedance.mpaas.app.R;
import com.draberen.mall.common.tools.Utils;

import java.lang.reflect.Method;

public class UserExperienceActivity extends Activity {

    /**
     * Intent extra keys read in initWebView for the heading text and the page to load.
     */
    public static String TITLE = "title";
    public static String URL = "url";

    private TextView mTitle;
    private WebView mWebview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_experience);
        Utils.INSTANCE.setStatusBar(this);

        findViewById(R.id.ic_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, covering both the back icon and the missing-URL case.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    private void initWebView() {
        String title = getIntent().getStringExtra(TITLE);
        mTitle = (TextView) this.findViewById(R.id.title_name);
        mTitle.setText(title);
        mWebview = findViewById(R.id.experience_plan_info);
        // Fully transparent background; versions older than KitKat get an alpha of 1 instead.
        mWebview.setBackgroundColor(Color.argb(0, 0, 0, 0));
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setUseWideViewPort(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebview.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        String url = getIntent().getStringExtra(URL);
        if (!TextUtils.isEmpty(url)) {
            mWebview.loadUrl(url);
        } else {
            finish();
        }
    }

    /**
     * 只针对旗舰机通过反射设置最大字号。
     */
    public void setMaxTextSize(TextView view, float px) {
        if (Utils.INSTANCE.isSmartisanPhone()) {
            try {
                Method method = view.getClass().getMethod("setMaxTextSize", float.class);
                float densityDpi = getResources().getDisplayMetrics().density;
                // Converts by density and rounds to nearest: px 20 at density 2.0 gives 40.5,
                // which truncates to 40.
                int maxSize = (int) (px * densityDpi + 0.5f);
                method.invoke(view, (float) maxSize);
            } catch (Exception ex) {
                Logger.d("reader", "setMaxTextSize failed.");
            }
        }
    }

}
