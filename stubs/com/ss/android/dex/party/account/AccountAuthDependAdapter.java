/* Stand-in for the dex-party sign-in adapter (com.ss.android.dex.party.account): no Weibo/Flyme/Huawei SDK here, so no sign-in is available and none starts. */
package com.ss.android.dex.party.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.article.dex.account.IAccountAuthDepend;
import com.bytedance.article.dex.account.IFlymeImplictCallback;
import com.bytedance.article.dex.account.IHwIdCallback;
import com.bytedance.article.dex.account.IWeiboAuthListener;
import com.bytedance.article.dex.account.IWeiboSsoResolveListener;

public class AccountAuthDependAdapter implements IAccountAuthDepend {
    @Override
    public void registerWeiboAuthListener(Context context, IWeiboAuthListener weiBoAuthListener, IWeiboSsoResolveListener ssoListener) {
    }

    @Override
    public void weiboAuthorize(Activity context) {
    }

    @Override
    public void weiboBindRemoteSSOService(Activity context) {
    }

    @Override
    public void ssoAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void authorizeCallBack(int requestCode, Intent data) {
    }

    @Override
    public boolean isSsoAvailableAndAuthorize(Activity context, int requestCode) {
        return false;
    }

    @Override
    public void registerFlymeImplictCallback(IFlymeImplictCallback listener) {
    }

    @Override
    public void doFlymeLogin(Activity activity, String clientId, String redirectUrl, String displayType) {
    }

    @Override
    public void registerHwIdCallback(IHwIdCallback listener) {
    }

    @Override
    public void setHwLoginProxy(Activity context, String modelUrl, Bundle mCancelCallback) {
    }

    @Override
    public void doHwLogin(Bundle authParams) {
    }
}
