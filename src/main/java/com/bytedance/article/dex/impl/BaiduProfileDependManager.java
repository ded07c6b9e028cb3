/*
 * Forwards uploadBaiduProfile to an IBaiduProfileDepend adapter, loaded by reflection when the
 * singleton builds the manager or replaced through setAdapter. The private constructor leaves
 * sInstance as the only source of managers for outside code.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IBaiduProfileDepend;
import com.bytedance.article.dex.util.Singleton;

public class BaiduProfileDependManager implements IBaiduProfileDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.profile.BaiduProfileDependAdapter";

    private static Singleton<BaiduProfileDependManager> sInstance =
            new Singleton<BaiduProfileDependManager>() {
                @Override
                protected BaiduProfileDependManager create() {
                    BaiduProfileDependManager manager = new BaiduProfileDependManager();
                    manager.inject();
                    return manager;
                }
            };

    private BaiduProfileDependManager() {
    }

    public static BaiduProfileDependManager inst() {
        return sInstance.get();
    }

    private IBaiduProfileDepend mBaiduProfileDepend;

    /**
     * Overrides any adapter inject may already have set. Passing null disables uploads.
     */
    public void setAdapter(IBaiduProfileDepend profileDepend) {
        mBaiduProfileDepend = profileDepend;
    }

    /**
     * Requires a public no-argument constructor on ADAPTER_CLASS. Any Throwable during loading,
     * including linkage errors, is logged under the DexParty tag and leaves the adapter null.
     */
    private void inject() {
        if (mBaiduProfileDepend == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof IBaiduProfileDepend) {
                    mBaiduProfileDepend = (IBaiduProfileDepend) obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load BaiduProfileDependAdapter exception: " + throwable);
            }
        }
    }

    // ------------------IBaiduProfileDepend------------------------------------------------------
    @Override
    public void uploadBaiduProfile(Context context, String url) {
        // Without an adapter the upload is skipped silently, with no log entry and no error for
        // the caller.
        if (mBaiduProfileDepend == null) {
            return;
        }
        mBaiduProfileDepend.uploadBaiduProfile(context, url);
    }
}
