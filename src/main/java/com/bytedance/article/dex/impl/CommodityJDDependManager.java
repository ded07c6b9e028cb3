/*
 * Forwards the ICommodityJDDepend calls to an adapter built by reflection from ADAPTER_CLASS when
 * the singleton is created, or installed later through setAdapter. With no adapter, each call
 * returns without effect.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.ICommodityJDDepend;
import com.bytedance.article.dex.util.Singleton;

public class CommodityJDDependManager implements ICommodityJDDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.commodity4jingdong.CommodityJDDependAdapter";

    private static Singleton<CommodityJDDependManager> sInstance =
            new Singleton<CommodityJDDependManager>() {
                @Override
                protected CommodityJDDependManager create() {
                    CommodityJDDependManager manager = new CommodityJDDependManager();
                    manager.inject();
                    return manager;
                }
            };

    public static CommodityJDDependManager inst() {
        return sInstance.get();
    }

    private ICommodityJDDepend mCommodityJDDependAdapter;
    public void setAdapter (ICommodityJDDepend cfgDepend) {
        mCommodityJDDependAdapter = cfgDepend;
    }
    /**
     * Any Throwable from Class.forName or newInstance is logged and swallowed. The adapter is left
     * null rather than failing creation of the singleton.
     */
    private void inject () {
        if (mCommodityJDDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof ICommodityJDDepend) {
                    mCommodityJDDependAdapter = (ICommodityJDDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load CommodityJDDependManager exception: "+throwable);
            }
        }
    }

    @Override
    public void registCommodityJD(Context context, String appKey, boolean isDbg) {
        // A skipped registration is not remembered, so if an adapter is set afterwards,
        // registCommodityJD has to be called again.
        if (mCommodityJDDependAdapter == null) {
            return;
        }
        mCommodityJDDependAdapter.registCommodityJD(context, appKey, isDbg);
    }

    @Override
    public void openCommodityUrl(Context context, String url) {
        // The url is passed on without a check, so a null or empty url reaches the adapter as is.
        if (mCommodityJDDependAdapter == null) {
            return;
        }
        mCommodityJDDependAdapter.openCommodityUrl(context, url);
    }
}
