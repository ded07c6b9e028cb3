/*
 * Forwards pay requests to an IAliPayDepend adapter. The adapter is created by reflection from
 * ADAPTER_CLASS when the singleton is built, or supplied later through setAdapter, so callers keep
 * working when the implementation class is absent.
 */
package com.bytedance.article.dex.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IAliPayDepend;
import com.bytedance.article.dex.util.Singleton;

public class AliPayDependManager implements IAliPayDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.alipay.AliPayDependAdapter";


    private static Singleton<AliPayDependManager> sInstance =
            new Singleton<AliPayDependManager>() {
                @Override
                protected AliPayDependManager create() {
                    AliPayDependManager manager = new AliPayDependManager();
                    manager.inject();
                    return manager;
                }
            };

    public static AliPayDependManager inst() {
        return sInstance.get();
    }

    private IAliPayDepend mAliPayDependAdapter;
    public void setAdapter (IAliPayDepend cfgDepend) {
        mAliPayDependAdapter = cfgDepend;
    }

    /**
     * A missing class, a failing constructor or an object of the wrong type leaves the adapter
     * null. pay then falls back to its default result.
     */
    private void inject () {
        if (mAliPayDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof IAliPayDepend) {
                    mAliPayDependAdapter = (IAliPayDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load AliPayDependManager exception: "+throwable);
            }
        }
    }


    @Override
    public String pay(Activity activity, String orderInfo) {
        if (this.mAliPayDependAdapter != null) {
            return mAliPayDependAdapter.pay(activity, orderInfo);
        }
        // With no adapter the result is an empty string rather than null, so callers can test it
        // with isEmpty without a separate null check.
        return "";
    }
}
