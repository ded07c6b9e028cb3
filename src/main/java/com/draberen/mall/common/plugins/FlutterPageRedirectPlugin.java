package com.draberen.mall.common.plugins;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Routes pages opened from outside the Flutter screen to the Dart side: deep links
 * (smartisan-store://...?query, MainFlutterActivity.interceptIntent) and push clicks
 * (PushInitializer, the push's open_url) arrive in handlePush; a cloud-account removal
 * (CloudLoginStateReceiver) arrives in logout.
 *
 * Channel "com.draberen.mall/page_redirect". To Dart: "handlePush" (the query or URL, may be
 * null), "logout", "onPause". A push that arrives while no Flutter screen is registered, or that
 * the Dart side did not take (no handler yet), is kept; the Dart side fetches it with
 * "getPendingPush" once it is ready (answered with the params, then cleared).
 */
public class FlutterPageRedirectPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterPageRedirect";
    public static final String CHANNEL_NAME = "com.draberen.mall/page_redirect";

    private static volatile FlutterPageRedirectPlugin sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;
    private boolean hasPending;
    private String pendingParams;

    public static FlutterPageRedirectPlugin getInstance() {
        if (sInstance == null) {
            synchronized (FlutterPageRedirectPlugin.class) {
                if (sInstance == null) {
                    sInstance = new FlutterPageRedirectPlugin();
                }
            }
        }
        return sInstance;
    }

    public void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getPendingPush".equals(call.method)) {
            String params;
            synchronized (this) {
                params = hasPending ? pendingParams : null;
                hasPending = false;
                pendingParams = null;
            }
            result.success(params);
        } else {
            result.notImplemented();
        }
    }

    /** Opens the page a push or deep link names; params may be null (open the app only). */
    public void handlePush(final String params) {
        Log.d(TAG, "handlePush " + params);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (FlutterPageRedirectPlugin.this) {
                    hasPending = true;
                    pendingParams = params;
                }
                if (channel == null) {
                    return;
                }
                channel.invokeMethod("handlePush", params, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        clearPending(params);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        Log.w(TAG, "handlePush failed on the Dart side: " + code + " " + message);
                    }

                    @Override
                    public void notImplemented() {
                        // the Dart side is not listening yet; it fetches the push with getPendingPush
                    }
                });
            }
        });
    }

    private synchronized void clearPending(String params) {
        if (hasPending && (params == null ? pendingParams == null : params.equals(pendingParams))) {
            hasPending = false;
            pendingParams = null;
        }
    }

    /** The Flutter screen left the foreground. */
    public void onPause() {
        if (channel != null) {
            channel.invokeMethod("onPause", null);
        }
    }

    /** The Flutter screen is gone: stop taking calls; later pushes wait for the next screen. */
    public void onDestory() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    /** The cloud account was removed: the Dart side signs the user out. */
    public void logout() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod("logout", null);
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
