/*
 * Exposes an IAccountAuthDepend whose calls are each forwarded to an adapter found at run time, so
 * callers can use the login and authorization hooks without a compile-time link to the
 * implementation. The adapter is loaded by reflection from ADAPTER_CLASS when the singleton builds
 * the manager, and setAdapter can replace it afterwards. When no adapter is present, each void
 * call does nothing and isSsoAvailableAndAuthorize returns false, so callers must tolerate silent
 * no-ops.
 */
package com.bytedance.article.dex.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.account.IAccountAuthDepend;
import com.bytedance.article.dex.account.IFlymeImplictCallback;
import com.bytedance.article.dex.account.IHwIdCallback;
import com.bytedance.article.dex.account.IWeiboAuthListener;
import com.bytedance.article.dex.account.IWeiboSsoResolveListener;
import com.bytedance.article.dex.util.Singleton;

public class AccountAuthDependManager implements IAccountAuthDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.account.AccountAuthDependAdapter";

    private static Singleton<AccountAuthDependManager> sInstance =
            new Singleton<AccountAuthDependManager>() {
                @Override
                protected AccountAuthDependManager create() {
                    // The manager is returned only after inject() has run, so any instance reached
                    // through inst() has already tried the reflective load.
                    AccountAuthDependManager manager = new AccountAuthDependManager();
                    manager.inject();
                    return manager;
                }
            };

    private AccountAuthDependManager() {

    }

    public static AccountAuthDependManager inst() {
        return sInstance.get();
    }

    /**
     * Stays null until inject succeeds or setAdapter is called, and each forwarding method checks
     * it first.
     */
    private IAccountAuthDepend mAccountAuthDependAdapter;
    /**
     * A caller can only reach this after inst() has already run inject, so this replaces whatever
     * inject loaded. Passing null turns every call back into a no-op.
     */
    public void setAdapter (IAccountAuthDepend accountAuthDepend) {
        mAccountAuthDependAdapter = accountAuthDepend;
    }

    /**
     * Needs the target class to have an accessible no-argument constructor. A missing class or a
     * failing constructor leaves the field null and is logged; an object that is not an
     * IAccountAuthDepend leaves it null without any log entry.
     */
    private void inject () {
        if (mAccountAuthDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof IAccountAuthDepend) {
                    mAccountAuthDependAdapter = (IAccountAuthDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load AccountAuthDependAdapter exception: " + throwable);
            }
        }
    }

    // ------------------IAccountAuthDepend------------------------------------------------------
    @Override
    public void registerWeiboAuthListener(Context context, IWeiboAuthListener weiBoAuthListener, IWeiboSsoResolveListener ssoListener) {
        // Listeners passed while no adapter exists are not stored anywhere. A later setAdapter
        // will not see them, so registration has to be repeated.
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.registerWeiboAuthListener(context, weiBoAuthListener, ssoListener);
        }
    }

    @Override
    public void weiboAuthorize(Activity context) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.weiboAuthorize(context);
        }
    }

    @Override
    public void weiboBindRemoteSSOService(Activity context) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.weiboBindRemoteSSOService(context);
        }
    }

    @Override
    public void ssoAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (this.mAccountAuthDependAdapter != null) {
            // Passes the request code, result code and intent through unchanged. With no adapter
            // the activity result is dropped.
            this.mAccountAuthDependAdapter.ssoAuthorizeCallBack(requestCode, resultCode, data);

        }
    }

    @Override
    public void authorizeCallBack(int requestCode, Intent data) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.authorizeCallBack(requestCode, data);
        }
    }

    @Override
    public boolean isSsoAvailableAndAuthorize(Activity context, int requestCode) {
        if (this.mAccountAuthDependAdapter != null) {
            // False comes back both when the adapter returns false and when there is no adapter,
            // so the caller cannot tell the two cases apart.
            return this.mAccountAuthDependAdapter.isSsoAvailableAndAuthorize(context, requestCode);
        }
        return false;
    }

    @Override
    public void registerFlymeImplictCallback(IFlymeImplictCallback listener) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.registerFlymeImplictCallback(listener);
        }
    }

    @Override
    public void doFlymeLogin(Activity activity, String clientId, String redirectUrl, String displayType) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.doFlymeLogin(activity, clientId, redirectUrl, displayType);
        }
    }

    @Override
    public void registerHwIdCallback(IHwIdCallback listener) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.registerHwIdCallback(listener);
        }
    }

    @Override
    public void setHwLoginProxy(Activity context, String modelUrl, Bundle mCancelCallback) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.setHwLoginProxy(context,modelUrl,mCancelCallback);
        }
    }

    @Override
    public void doHwLogin(Bundle authParams) {
        if (this.mAccountAuthDependAdapter != null) {
            this.mAccountAuthDependAdapter.doHwLogin(authParams);
        }
    }
}
