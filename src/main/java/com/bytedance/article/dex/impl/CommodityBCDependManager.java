/*
 * Forwards the ICommodityBCDepend initialization and jump calls to an adapter. The adapter is
 * instantiated by reflection when the singleton is created, or set later with setAdapter. Each
 * call returns early when no adapter exists, so callers get no sign that the work did not happen.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.ICommodityBCDepend;
import com.bytedance.article.dex.util.Singleton;

import java.util.HashMap;

public class CommodityBCDependManager implements ICommodityBCDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.commodity4baichuan.CommodityBCDependAdapter";

    private static Singleton<CommodityBCDependManager> sInstance =
            new Singleton<CommodityBCDependManager>() {
                @Override
                protected CommodityBCDependManager create() {
                    CommodityBCDependManager manager = new CommodityBCDependManager();
                    manager.inject();
                    return manager;
                }
            };

    public static CommodityBCDependManager inst() {
        return sInstance.get();
    }

    private ICommodityBCDepend mCommodityBCDependAdapter;
    public void setAdapter (ICommodityBCDepend cfgDepend) {
        mCommodityBCDependAdapter = cfgDepend;
    }
    /**
     * Loads ADAPTER_CLASS through its no-argument constructor. If the class is absent, throws
     * while loading, or does not implement ICommodityBCDepend, the field stays null.
     */
    private void inject () {
        if (mCommodityBCDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof ICommodityBCDepend) {
                    mCommodityBCDependAdapter = (ICommodityBCDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load CommodityBCDependManager exception: "+throwable);
            }
        }
    }

    @Override
    public void initCommodityBc(Context context) {
        // A skipped initCommodityBc is not recorded, so installing an adapter later through
        // setAdapter does not replay it; the caller must initialize again.
        if (mCommodityBCDependAdapter == null) {
            return;
        }
        mCommodityBCDependAdapter.initCommodityBc(context);
    }

    @Override
    public void jumpByItemId(Context context, String itemId, HashMap<String, String> extTaokeParams) {
        // itemId and the extTaokeParams map go to the adapter exactly as given, with no null or
        // empty check here.
        if (mCommodityBCDependAdapter == null) {
            return;
        }

        mCommodityBCDependAdapter.jumpByItemId(context, itemId, extTaokeParams);
    }

    @Override
    public void jumpByUrl(Context context, String url, HashMap<String, String> extTaokeParams) {
        if (mCommodityBCDependAdapter == null) {
            return;
        }

        mCommodityBCDependAdapter.jumpByUrl(context, url, extTaokeParams);
    }

    @Override
    public void jumpByUrl(Context context, String url) {
        // This overload carries no extra parameter map. Like the others, it does nothing when
        // there is no adapter.
        if (mCommodityBCDependAdapter == null) {
            return;
        }

        mCommodityBCDependAdapter.jumpByUrl(context, url);
    }
}
