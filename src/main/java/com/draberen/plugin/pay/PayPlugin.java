/*
 * Handles the Flutter method channel named pay. An alipay call runs a payment through the payment
 * SDK's PayTask on a background AsyncTask, then answers the channel Result with the SDK's result
 * map or with an error. An isAliPayInstalled call answers whether any activity handles the alipays
 * URI scheme. mAsyncTask tracks the latest payment task; starting a new payment replaces it,
 * cancelling it first if it is still running.
 */
package com.draberen.plugin.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PayPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "PayPlugin";
    private static final String PAY_CHANNEL_NAME = "pay";
    private static final String KEY_IS_LOADING = "isShowPayLoading";
    private static final String KEY_PAY_INFO = "orderInfo";
    /**
     * Supplies the activity and context at call time rather than at registration.
     */
    private PluginRegistry.Registrar _registrar;
    private AsyncTask<String, Object, Map<String, String>> mAsyncTask;

    private static final String PAY_METHOD_ALI = "alipay";
    private static final String PAY_METHOD_IS_ALI_INSTALLED = "isAliPayInstalled";

    private PayPlugin(PluginRegistry.Registrar registrar) {
        this._registrar = registrar;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), PAY_CHANNEL_NAME);
        channel.setMethodCallHandler(new PayPlugin(registrar));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "receiver method call name:" + call.method);
        if (call.method.equals(PAY_METHOD_ALI)) {
            String orderInfo = call.argument(KEY_PAY_INFO);
            // The argument is unboxed to a primitive, so a call without isShowPayLoading throws a
            // NullPointerException before pay runs.
            boolean isShowLoading = call.argument(KEY_IS_LOADING);
            pay(_registrar.activity(), orderInfo, isShowLoading, result);
        } else if (call.method.equals(PAY_METHOD_IS_ALI_INSTALLED)) {
            boolean isAliPayInstalled = isAliPayInstalled(_registrar.context());
            Log.d(TAG, "isAliPayInstalled:" + isAliPayInstalled);
            result.success(isAliPayInstalled);
        } else {
            result.notImplemented();
        }
    }

    private void pay(final Activity activity, final String orderInfo, final boolean isShowLoading, final MethodChannel.Result callback) {
        // A still-running task is cancelled before a new one starts. A cancelled AsyncTask skips
        // onPostExecute, so its callback receives its result from onCancelled instead.
        if (null != mAsyncTask && (!mAsyncTask.isCancelled()
                && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
        // Each task carries its own call's Result, so a cancelled earlier task still answers its
        // own caller.
        mAsyncTask = new PayAsyncTask(activity, orderInfo, isShowLoading, callback);
        mAsyncTask.execute();
    }

    private boolean isAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed activity handles the scheme, which gives
        // false.
        ComponentName componentName = it.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    private static class PayAsyncTask extends AsyncTask<String, Object, Map<String, String>> {
        /**
         * Held weakly so that a pending payment does not keep the activity alive; get() returns
         * null once the activity has been collected.
         */
        private WeakReference<Activity> activityReference;
        private String orderInfo;
        private boolean isShowLoading;
        private MethodChannel.Result callback;

        PayAsyncTask(Activity activity, String orderInfo, boolean isShowLoading, MethodChannel.Result callback) {
            this.activityReference = new WeakReference<>(activity);
            this.orderInfo = orderInfo;
            this.isShowLoading = isShowLoading;
            this.callback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(String... strings) {
            try {
                Log.d(TAG, "PayAsyncTask start doInBackground");
                PayTask alipay = new PayTask(activityReference.get());
                return alipay.payV2(orderInfo, isShowLoading);
            } catch (Exception e) {
                // Exceptions are turned into a map with an $error entry, so onPostExecute can
                // route them to callback.error.
                Map<String, String> map = new HashMap<>();
                map.put("$error", e.getMessage());
                return map;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // A non-null $error value becomes a channel error, with that message as the error
            // code. Any other map, such as the SDK's result entries, is passed to success.
            String errorMessage = result.get("$error");
            Log.d(TAG, "PayAsyncTask onPostExecute error:" + errorMessage);
            if (null != errorMessage) {
                this.callback.error(errorMessage, "支付发生错误", null);
            } else {
                this.callback.success(result);
            }
        }

        @Override
        protected void onCancelled(Map<String, String> result) {
            // result is null when no map was produced, for example when the task was cancelled
            // before doInBackground ran. An $error of cancelled is then supplied, so the caller
            // still gets an answer.
            if (result == null) {
                result = new HashMap<>();
                result.put("$error", "cancelled");
            }
            onPostExecute(result);
        }

    }
}
