/* Stand-in for the DouYin open-login SDK (not the SDK). No sign-in service is rebuilt:
 * authorize() hands the request to the DouYin app (com.ss.android.ugc.aweme) when one is installed;
 * authorizeWeb() has no web sign-in page to show, so it answers the caller's entry activity at once
 * with an error response. handleIntent() reads such a response back from the entry's intent. */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public final class DouYinOpenApiFactory {
    static final String APP_PACKAGE = "com.ss.android.ugc.aweme";
    static final String APP_AUTH_ACTIVITY = "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity";
    static final String EXTRA_TYPE = "douyin.open.type";
    static final String EXTRA_CLIENT_KEY = "douyin.open.client_key";
    static final String EXTRA_CALLER_PACKAGE = "douyin.open.caller_package";
    static final String EXTRA_CALLER_ENTRY = "douyin.open.caller_entry";
    static final String EXTRA_SCOPE = "douyin.open.scope";
    static final String EXTRA_STATE = "douyin.open.state";
    static final String EXTRA_ERROR_CODE = "douyin.open.error_code";
    static final String EXTRA_ERROR_MSG = "douyin.open.error_msg";
    static final String EXTRA_AUTH_CODE = "douyin.open.auth_code";

    private static DouYinOpenConfig sConfig;

    private DouYinOpenApiFactory() {
    }

    public static void init(DouYinOpenConfig config) {
        sConfig = config;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity);
    }

    public static final class DouYinOpenApi {
        private final Context context;

        DouYinOpenApi(Context context) {
            this.context = context;
        }

        /** Hands the request to the DouYin app; false when it is not installed or not set up. */
        public boolean authorize(Authorization.Request request) {
            if (sConfig == null || request == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(APP_PACKAGE, APP_AUTH_ACTIVITY));
            if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
                return false;
            }
            intent.putExtra(EXTRA_TYPE, request.getType());
            intent.putExtra(EXTRA_CLIENT_KEY, sConfig.clientKey);
            intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            intent.putExtra(EXTRA_CALLER_ENTRY, request.callerLocalEntry);
            intent.putExtra(EXTRA_SCOPE, request.scope);
            intent.putExtra(EXTRA_STATE, request.state);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        /** Web sign-in is not available here: the caller's entry gets an error response. */
        public boolean authorizeWeb(Authorization.Request request) {
            if (request == null || request.callerLocalEntry == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), request.callerLocalEntry));
            intent.putExtra(EXTRA_TYPE, request.getType());
            intent.putExtra(EXTRA_STATE, request.state);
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
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || extras.getInt(EXTRA_TYPE, 0) != Authorization.TYPE) {
                if (handler != null) {
                    handler.onErrorIntent(intent);
                }
                return false;
            }
            Authorization.Response response = new Authorization.Response();
            response.errorCode = extras.getInt(EXTRA_ERROR_CODE, -1);
            response.errorMsg = extras.getString(EXTRA_ERROR_MSG);
            response.authCode = extras.getString(EXTRA_AUTH_CODE);
            response.state = extras.getString(EXTRA_STATE);
            if (handler != null) {
                handler.onResp(response);
            }
            return true;
        }
    }
}
