/* Stand-in for the Toutiao open-login SDK (not the SDK). No sign-in service is rebuilt:
 * sendAuthLogin() hands the request to the Toutiao app (com.ss.android.article.news) when one is
 * installed; sendInnerWebAuthRequest() has no web sign-in page, so it answers the caller's entry
 * activity at once with an error response. handleIntent() reads a response back from an intent. */
package com.bytedance.sdk.account.open.tt.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tt.com.bytedance.sdk.account.a.a.a_2;
import tt.com.bytedance.sdk.account.a.c.c_2;

public final class TTOpenApiFactory {
    static final String APP_PACKAGE = "com.ss.android.article.news";
    static final String EXTRA_TYPE = "tt.open.type";
    static final String EXTRA_CLIENT_KEY = "tt.open.client_key";
    static final String EXTRA_CALLER_PACKAGE = "tt.open.caller_package";
    static final String EXTRA_CALLER_ENTRY = "tt.open.caller_entry";
    static final String EXTRA_SCOPE = "tt.open.scope";
    static final String EXTRA_STATE = "tt.open.state";
    static final String EXTRA_ERROR_CODE = "tt.open.error_code";
    static final String EXTRA_ERROR_MSG = "tt.open.error_msg";
    static final String EXTRA_AUTH_CODE = "tt.open.auth_code";

    private static tt.com.bytedance.sdk.account.bdopen.impl.c_2 sConfig;

    private TTOpenApiFactory() {
    }

    public static void init(tt.com.bytedance.sdk.account.bdopen.impl.c_2 config) {
        sConfig = config;
    }

    public static TTOpenApi create(Context context) {
        return new TTOpenApi(context);
    }

    public static final class TTOpenApi {
        private final Context context;

        TTOpenApi(Context context) {
            this.context = context;
        }

        /** Hands the request to the Toutiao app; false when it is not installed or not set up. */
        public boolean sendAuthLogin(c_2.a_2 request) {
            if (sConfig == null || request == null) {
                return false;
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(APP_PACKAGE);
            if (intent == null) {
                return false;
            }
            intent.putExtra(EXTRA_TYPE, request.a());
            intent.putExtra(EXTRA_CLIENT_KEY, sConfig.a);
            intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            intent.putExtra(EXTRA_CALLER_ENTRY, request.d);
            intent.putExtra(EXTRA_SCOPE, request.j);
            intent.putExtra(EXTRA_STATE, request.e);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        /** Web sign-in is not available here: the caller's entry gets an error response. */
        public boolean sendInnerWebAuthRequest(c_2.a_2 request) {
            if (request == null || request.d == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), request.d));
            intent.putExtra(EXTRA_TYPE, request.a());
            intent.putExtra(EXTRA_STATE, request.e);
            intent.putExtra(EXTRA_ERROR_CODE, sConfig == null ? -3 : -1);
            intent.putExtra(EXTRA_ERROR_MSG, sConfig == null ? "open sdk not initialized"
                    : "web authorization is not available");
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        /** Reads a response from an entry intent; false (and onErrorIntent) when it holds none. */
        public boolean handleIntent(Intent intent, a_2 handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || extras.getInt(EXTRA_TYPE, 0) != c_2.TYPE) {
                if (handler != null) {
                    handler.onErrorIntent(intent);
                }
                return false;
            }
            c_2.b_2 response = new c_2.b_2();
            response.a = extras.getInt(EXTRA_ERROR_CODE, -1);
            response.b = extras.getString(EXTRA_ERROR_MSG);
            response.d = extras.getString(EXTRA_AUTH_CODE);
            response.e = extras.getString(EXTRA_STATE);
            if (handler != null) {
                handler.onResp(response);
            }
            return true;
        }
    }
}
