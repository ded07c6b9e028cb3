/*
 * Forwards ad tracking calls (click, display, video, stop, log switch, resend) to an IMZDepend
 * adapter loaded by reflection when the shared instance is built. Each method checks for the
 * adapter and does nothing without one, and the methods returning a long give 0 in that case.
 * setAdapter may swap in another implementation, or take null to turn every call into a no-op.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bytedance.article.dex.ad.IMZDepend;
import com.bytedance.article.dex.util.Singleton;

public class MZDependManager implements IMZDepend{


    private static Singleton<MZDependManager> sInstance = new Singleton<MZDependManager>() {
        @Override
        protected MZDependManager create() {
            MZDependManager adPlugManager = new MZDependManager();
            adPlugManager.inject();
            return adPlugManager;
        }
    };

    public static MZDependManager inst() {
        return sInstance.get();
    }

    private IMZDepend mMZDependAdapter;

    /**
     * Private, so other classes obtain the manager through inst(), which also triggers inject().
     */
    private MZDependManager() {
    }

    public void setAdapter(IMZDepend adapter) {
        this.mMZDependAdapter = adapter;
    }

    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.ad.MZDependAdapter";

    private void inject() {
        if (mMZDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Class<?> clazz = Class.forName(ADAPTER_CLASS);
                // A class that loads but does not implement IMZDepend is silently ignored and the
                // adapter stays null. Load or construction errors are caught as Throwable and only
                // logged at debug level.
                Object instance = clazz.newInstance();
                if (instance instanceof IMZDepend) {
                    mMZDependAdapter = (IMZDepend) instance;
                }
            } catch (Throwable e) {
                Log.d("DexParty", "load MZDependManager exception: " + e);
            }
        }
    }

    @Override
    public void adTrackClick(Context context, String adModelJson) {
        if (mMZDependAdapter != null) {
            mMZDependAdapter.adTrackClick(context, adModelJson);
        }
    }

    @Override
    public long adTrackDisplay(Context context, String adModelJson) {
        if (mMZDependAdapter != null) {
            return mMZDependAdapter.adTrackDisplay(context, adModelJson);
        }
        // Without an adapter the caller gets 0 rather than an exception.
        return 0;
    }

    @Override
    public long adTrackVideo(Context context, String adModelJson) {
        if (mMZDependAdapter != null) {
            return mMZDependAdapter.adTrackVideo(context, adModelJson);
        }
        return 0;
    }

    @Override
    public long adTrackDisplay(Context context, String adModelJson, View adView) {
        if (mMZDependAdapter != null) {
            return mMZDependAdapter.adTrackDisplay(context, adModelJson,adView);
        }
        return 0;
    }

    @Override
    public long adTrackVideo(Context context, String adModelJson, View adView) {
        if (mMZDependAdapter != null) {
            return mMZDependAdapter.adTrackVideo(context, adModelJson,adView);
        }
        return 0;
    }

    @Override
    public void adTrackStop(long mLogExtra) {
        if (mMZDependAdapter != null) {
             mMZDependAdapter.adTrackStop(mLogExtra);
        }
    }

    @Override
    public void setLogState(boolean enable) {
        if (mMZDependAdapter != null) {
            mMZDependAdapter.setLogState(enable);
        }
    }

    @Override
    public void reSendReport(Context context) {
        if (mMZDependAdapter != null) {
            mMZDependAdapter.reSendReport(context);
        }
    }


}
