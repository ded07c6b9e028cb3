/*
 * Puts three providers' sign-in steps behind one adapter: registering listeners or callbacks,
 * starting a sign-in from an activity, and passing activity results back in.
 */
package com.bytedance.article.dex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Third-party sign-in (Weibo SSO, Flyme, Huawei ID) through their SDK adapters. */
public interface IAccountAuthDepend {

    void registerWeiboAuthListener(Context context, IWeiboAuthListener weiBoAuthListener, IWeiboSsoResolveListener ssoListener);

    void weiboAuthorize(Activity context);

    void weiboBindRemoteSSOService(Activity context);

    /**
     * Takes the request code, result code and intent, as an activity receives them in
     * onActivityResult.
     */
    void ssoAuthorizeCallBack(int requestCode, int resultCode, Intent data);

    /**
     * Takes the same values as the call above, but without a result code.
     */
    void authorizeCallBack(int requestCode, Intent data);

    boolean isSsoAvailableAndAuthorize(Activity context, int requestCode);

    void registerFlymeImplictCallback(IFlymeImplictCallback listener);

    void doFlymeLogin(Activity activity, String clientId, String redirectUrl, String displayType);

    void registerHwIdCallback(IHwIdCallback listener);

    void setHwLoginProxy(Activity context, String modelUrl, Bundle mCancelCallback);

    void doHwLogin(Bundle authParams);
}
