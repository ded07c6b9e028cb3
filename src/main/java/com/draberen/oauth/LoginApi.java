/*
 * Starts an OAuth authorization screen in the account app for the calling app, and offers static
 * checks against that account service. The constructor reads an app id from the manifest meta-data
 * into mAppKey, and sendRequest depends on it. sendRequest builds an explicit intent carrying the
 * app id, the caller's state, an optional scope, a response type and a sign derived from the
 * caller's signature, then launches it with startActivityForResult. isCloudSyncSupport and
 * isSmartisanCloudLogin query the account service's content provider and return false when the
 * package, provider or answer is missing.
 */
package com.draberen.oauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class LoginApi {
    private static final String CLOUD_EXTRA_KEY = "smartisan_origin_app_tag";
    private static final String CLOUD_EXTRA_VALUE = "to_oauth";
    private static final String CLOUD_EXTRA_SIGN = "sign";
    private static final String CLOUD_EXTRA_APPID = "appid";
    private static final String CLOUD_EXTRA_TYPE = "response_type";

    public static final String CLOUD_RESPONSE_CODE = "code";
    public static final String CLOUD_RESPONSE_STATE = "state";
    public static final String CLOUD_RESPONSE_SCOPE = "scope";

    private static final String CLOUD_SYNC_PACKAGE = "com.smartisanos.cloudsync";
    private static final String CLOUD_SYNC_CLASS = "com.smartisanos.accounts.AccountsActivity";

    /**
     * Callers whose package name is in this list send response_type 1 from sendRequest; all others
     * send 0.
     */
    private static final ArrayList<String> OAUTH_TOKEN_LIST = new ArrayList<>(Arrays.asList("com.draberen.reader",
            "com.draberen.smarthome",
            "com.draberen.smartisanstore"));

    private static final String ACCOUNT_TYPE = "com.draberen";
    /**
     * Stays null when the meta-data entry is absent or cannot be read, and then every sendRequest
     * returns -1.
     */
    private String mAppKey;

    public LoginApi(Context context) {
        initAppKey(context);
    }

    /**
     * Sends no scope extra.
     */
    public int sendRequest(Activity activity,String state,int requestCode) {
        return sendRequest(activity,state,requestCode,null);
    }

    public int sendRequest(Activity activity,String state,int requestCode, String scope) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setComponent(new ComponentName(CLOUD_SYNC_PACKAGE,CLOUD_SYNC_CLASS));
        intent.putExtra(CLOUD_EXTRA_KEY, CLOUD_EXTRA_VALUE);
        // An empty key returns -1 before anything is launched; a launched request returns 0.
        if (TextUtils.isEmpty(mAppKey)) {
            return -1;
        }
        intent.putExtra(CLOUD_EXTRA_APPID, mAppKey);
        intent.putExtra(CLOUD_RESPONSE_STATE,state);
        intent.putExtra(CLOUD_EXTRA_TYPE,OAUTH_TOKEN_LIST.contains(activity.getPackageName()) ? 1 : 0);
        if (!TextUtils.isEmpty(scope)) {
            intent.putExtra(CLOUD_RESPONSE_SCOPE,scope);
        }
        // The sign is MD5.bin2hex of the caller's package name followed by the MD5.toMd5 value of
        // its first signing certificate.
        intent.putExtra(CLOUD_EXTRA_SIGN,
                MD5.bin2hex(activity.getPackageName() + getSignatureMd5(activity)));
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }



    /**
     * Only an int result of 1 counts as support; a null bundle or any exception gives false.
     */
    private static boolean isSupportOAuth(Context context) {
        Uri uri = Uri.parse("content://com.smartisanos.cloudsync.accountcenter");
        try {
            Bundle result = context.getContentResolver().call(uri, "request_support_oauth", null, null);
            if (result != null) {
                return result.getInt("result", 0) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The provider is only queried once the account app's package is found among the installed
     * packages.
     */
    public static boolean isCloudSyncSupport(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int flags = 0;
        List<PackageInfo> packageList = packageManager.getInstalledPackages(flags);
        for (PackageInfo packageInfo : packageList) {
            if (packageInfo.packageName.equals(CLOUD_SYNC_PACKAGE)) {
                return isSupportOAuth(context);
            }
        }
        return false;
    }

    /**
     * With no meta-data the bundle is null, and the resulting NullPointerException is caught,
     * leaving mAppKey null. A numeric meta-data value is turned into its decimal string by
     * String.valueOf.
     */
    private void initAppKey(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo =  packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            Object appId = bundle.get("SMARTISAN_APPID");
            mAppKey = appId == null ? null : String.valueOf(appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Length is 16 to 27, because Math.random()*12 truncates to 0..11; for example 0.5 gives
     * 16+6=22. A coin flip picks each position as an uppercase letter A–Z (65 plus 0..25) or a
     * digit 0–9.
     */
    public static String getRandomString() {
        Random random = new Random();
        StringBuilder buffer = new StringBuilder();
        int length = 16 + (int)(Math.random()*12);
        for (int i = 0; i < length; i++) {
            boolean isChar = random.nextBoolean();
            if (isChar) {
               buffer.append((char)(65+random.nextInt(26)));
            } else {
                buffer.append(String.valueOf(random.nextInt(10)));
            }
        }
        return buffer.toString();
    }

    /**
     * Returns null when no signature for the calling package is found.
     */
    private static String getSignatureMd5(Context c) {
        byte[] signBytes = getInstalledSignatures(c);
        if (signBytes == null) {
            return null;
        }
        return MD5.toMd5(signBytes);
    }

    private static byte[] getInstalledSignatures(Context c) {
        byte[] result = null;
        PackageManager pm = c.getPackageManager();
        // Lists installed packages with their signatures and keeps only the first signature of the
        // caller's own entry.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo info : packageInfos) {
            String packageName = info.packageName;
            if (packageName.equals(c.getPackageName())) {
                result = info.signatures[0].toByteArray();
                break;
            }
        }
        return result;
    }

    /**
     * False if the provider call throws, returns no bundle, or has no true boolean result.
     */
    public static boolean isSmartisanCloudLogin(Context context) {
        Uri uri = Uri.parse("content://com.smartisanos.cloudsync.accountcenter");
        Bundle bundle = null;
        try {
            bundle = context.getContentResolver().call(uri, "request_account_islogin", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isLogin = bundle != null && bundle.getBoolean("result", false);
        return isLogin;
    }
}
