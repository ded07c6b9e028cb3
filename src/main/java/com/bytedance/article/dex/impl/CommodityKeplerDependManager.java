/*
 * Routes initCommodityKepler and openWebViewPage to an ICommodityKeplerDepend adapter loaded by
 * reflection from ADAPTER_CLASS when the singleton builds the manager. There is no setAdapter
 * here, so inject is the only place the adapter is assigned, and a failed load leaves both calls
 * as no-ops.
 */
package com.bytedance.article.dex.impl;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.ICommodityKeplerDepend;
import com.bytedance.article.dex.KeplerOpenWebInfo;
import com.bytedance.article.dex.util.Singleton;

public class CommodityKeplerDependManager implements ICommodityKeplerDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.ad.commodity4kepler.KeplerAdProcessAdapter";

    private static Singleton<CommodityKeplerDependManager> sInstance =
            new Singleton<CommodityKeplerDependManager>() {
                @Override
                protected CommodityKeplerDependManager create() {
                    CommodityKeplerDependManager manager = new CommodityKeplerDependManager();
                    manager.inject();
                    return manager;
                }
            };

    public static CommodityKeplerDependManager inst() {
        return sInstance.get();
    }

    private ICommodityKeplerDepend mKeplerAdProcessAdapter;

    /**
     * Failures are logged under DexParty and swallowed, so inst() still returns a manager, just
     * one whose calls do nothing.
     */
    private void inject(){
        if(mKeplerAdProcessAdapter == null){
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof ICommodityKeplerDepend) {
                    mKeplerAdProcessAdapter = (ICommodityKeplerDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load CommodityKeplerDependManager exception: "+throwable);
            }
        }
    }

    @Override
    public void initCommodityKepler(Application app, String appKey, String appSecret) {
        if (mKeplerAdProcessAdapter == null) {
            return;
        }
        mKeplerAdProcessAdapter.initCommodityKepler(app, appKey, appSecret);
    }

    @Override
    public void openWebViewPage(KeplerOpenWebInfo keplerOpenWebInfo) {
        // A request is dropped when the info object or its ext info is null; open info and the
        // virtual app key are not checked. For example, new KeplerOpenWebInfo("x", null) is
        // ignored, while an info with a null open info is still forwarded.
        if (mKeplerAdProcessAdapter == null || keplerOpenWebInfo == null || keplerOpenWebInfo.getExtInfo() == null) {
            return;
        }
        mKeplerAdProcessAdapter.openWebViewPage(keplerOpenWebInfo);
    }
}
