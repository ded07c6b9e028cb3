/*
 * Runs a background chain of three HTTP GETs that share one time budget. A settings JSON yields a
 * "uri", the JSON at that uri yields data.lanchUrl, and the body fetched from that URL is handed
 * to the view's onUpdateView on the main thread. A failed request, empty body, non-network URL,
 * exhausted budget or cancellation ends the chain with null. quit detaches the view and cancels a
 * task that has not yet delivered. Static helpers open the Flutter activity with the caller's
 * intent, or the agreement page with a title and URL.
 */
package com.draberen.mall.agreement;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.draberen.mall.MainFlutterActivity;
import com.draberen.mall.common.MallApplication;
import com.draberen.mall.common.tools.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the agreement notification content in the background.
 */
public class AgreementPresenter extends AsyncTask<Void, Void, String> {

    public static final String SMARTISAN_AGREEMENT_CN = "html/smartisan_agreement_cn.html";
    public static final String SMARTISAN_POLICY_CN = "html/smartisan_policy_cn.html";
    public static final String ASSETS_FILE_PREFIX = "file:///android_asset/";
    public static final String SOFTWARE_LICENSE_AGREEMENT_URL = "https://resource.shop.example/docs/agreement_cn.html";
    public static final String PRIVATE_POLICY_URL = "https://resource.shop.example/docs/policy_cn.html";

    private static String TAG = "AgreementPresenter";
    /**
     * This is the total budget in milliseconds shared by all three requests, not a per-request
     * limit.
     */
    private static int HTTP_TIME_OUT_MAX = 1000; // 1s
    /**
     * A request whose remaining budget is at or below this many milliseconds is skipped. This also
     * catches negative budgets once earlier requests have overrun.
     */
    private static int HTTP_TIME_OUT_MIN = 10;


    private static final String HOST_SETTING_CONFIG =
            "https://setting.shop.example/config/agreement_notify.json";

    private static final String JSON_KEY_URI = "uri";

    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_LANCH = "lanchUrl";

    private IView mView;
    /**
     * Set on the main thread in onPostExecute; quit reads it so it does not cancel a task that has
     * already delivered.
     */
    private boolean isFinished = false;

    public AgreementPresenter(IView view) {
        mView = view;
    }

    @Override
    protected String doInBackground(Void... strings) {
        try {
            Log.d(TAG, "doInBackground");
            long startCur = System.currentTimeMillis();
            String config = requestHttp(HOST_SETTING_CONFIG, AgreementPresenter.HTTP_TIME_OUT_MAX);
            if (TextUtils.isEmpty(config)) {
                Log.d(TAG, "config is null");
                return null;
            }

            JSONObject object = new JSONObject(config);
            // The settings JSON must carry an http or https "uri"; anything else ends the chain
            // with null.
            String path = object.optString(JSON_KEY_URI);
            if (!URLUtil.isNetworkUrl(path)) {
                Log.d(TAG, "path  is null");
                return null;
            }
            // This is the budget left after the first request: if that request took 300 ms,
            // valueTime = 1000 + start - now = 700.
            int valueTime =
                    (int) (HTTP_TIME_OUT_MAX + startCur - System.currentTimeMillis());
            // Restarting the clock makes the next subtraction count only the second request.
            startCur = System.currentTimeMillis();
            String json = requestHttp(path, valueTime);
            if (TextUtils.isEmpty(json)) {
                Log.d(TAG, "json  is null");
                return null;
            }

            object = new JSONObject(json);
            // The launch URL sits under a "data" object, as in {"data":{"lanchUrl":...}}; if that
            // object is missing the result is null.
            object = object.optJSONObject(JSON_KEY_DATA);
            if (object == null) {
                return null;
            }
            String lanch = object.optString(JSON_KEY_LANCH);
            if (!URLUtil.isNetworkUrl(lanch)) {
                return null;
            }
            // The last request gets what is left of valueTime. With 700 ms left and a 500 ms
            // second request, it runs with a 200 ms timeout, and its body becomes the task's
            // result.
            return requestHttp(lanch,
                    (int) (valueTime + startCur - System.currentTimeMillis()));
        } catch (Exception e) {
            // JSON parse errors and network exceptions rethrown by requestHttp all end up here and
            // produce null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        // onUpdateView can receive null whenever any step of the chain failed.
        isFinished = true;
        if (isCancelled()) {
            Log.d(TAG, "onPostExecute: isCancelled");
            return;
        }
        if (mView == null) {
            return;
        }
        Log.d(TAG, "onPostExecute");
        mView.onUpdateView(url);
    }

    private String requestHttp(String url, int timeout) throws Exception {
        // Checking isCancelled here lets a task cancelled by quit stop before it opens the next
        // connection.
        if (TextUtils.isEmpty(url) || (timeout <= HTTP_TIME_OUT_MIN) || isCancelled()) {
            Log.d(TAG, "timeout:" + timeout);
            return null;
        }

        InputStream inputStream = null;
        BufferedReader reader = null;
        String result = null;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = connection.getInputStream();
            reader =
                    new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder json = new StringBuilder(inputStream.available());
            String line;
            // readLine strips line terminators and each line gets "\n" appended, so a body
            // "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                json.append(line).append("\n");
            }
            result = json.toString();
        } catch (Exception e) {
            // Rethrowing hands the error to doInBackground's catch. The finally block still closes
            // the reader, which also closes the wrapped stream.
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public void quit() {
        // Because the view is cleared first, a result that still arrives is dropped by the null
        // check in onPostExecute.
        mView = null;
        if (!isFinished) {
            // cancel(true) may interrupt the worker mid-request; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            cancel(true);
        }
    }

    public static void startFlutterActivity(Activity context) {
        if (context == null || context.getIntent() == null) {
            return;
        }

        Intent intent = new Intent(context, MainFlutterActivity.class);
        // Copying the extras and data keeps any deep link from the launching intent, so
        // MainFlutterActivity's interceptIntent still sees it.
        intent.putExtras(context.getIntent());
        intent.setData(context.getIntent().getData());
        context.startActivity(intent);
        // Finishing the caller removes it from the back stack, so Back does not return to it.
        context.finish();
    }

    public static void startAgreementActivity(Activity context, String title, String url) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, UserExperienceActivity.class);
        intent.putExtra(UserExperienceActivity.TITLE, title);
        if (Utils.INSTANCE.isNetworkConnected(MallApplication.sApplication)) {
            intent.putExtra(UserExperienceActivity.URL, url);
        } else {
            intent.putExtra(UserExperienceActivity.URL, url);
        }

        context.startActivity(intent);
    }
}
