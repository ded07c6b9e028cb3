/*
 * Forwards the ILocationDepend calls to a location adapter that is not loaded when the singleton
 * is created: callers must first call inject(Context) with a non-null context. Until then, or if
 * loading fails, getLocationData returns null, getLocTime returns 0, isDataNew returns false and
 * tryLocale does nothing.
 */
package com.bytedance.article.dex.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.ILocationDepend;
import com.bytedance.article.dex.util.Singleton;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class GaoDeLocationDependManager implements ILocationDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.location.gaode.GaodeLocationDependAdapter";

    private static Singleton<GaoDeLocationDependManager> sInstance =
            new Singleton<GaoDeLocationDependManager>() {
                @Override
                protected GaoDeLocationDependManager create() {
                    return new GaoDeLocationDependManager();
                }
            };

    public static GaoDeLocationDependManager inst() {
        return sInstance.get();
    }

    private ILocationDepend mGaodeLocationDependAdapter;

    public void setAdapter (ILocationDepend adapter) {
        mGaodeLocationDependAdapter = adapter;
    }

    /**
     * Looks up a constructor taking a Context and passes it the given context; the constructor may
     * be non-public because setAccessible(true) is applied. Once an adapter is set this does
     * nothing, so a second call with another context keeps the first adapter.
     */
    public void inject(Context context) {
        if (context == null) {
            return;
        }
        if (mGaodeLocationDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                // getDeclaredConstructor throws NoSuchMethodException when no such constructor
                // exists. Exceptions raised inside the constructor arrive wrapped in
                // InvocationTargetException, and both cases end in the catch below.
                Constructor<?> constructor = Class.forName(ADAPTER_CLASS).getDeclaredConstructor(Context.class);
                Object obj = null;
                if (constructor != null) {
                    constructor.setAccessible(true);
                    obj = constructor.newInstance(context);
                }
                if (obj instanceof ILocationDepend) {
                    mGaodeLocationDependAdapter = (ILocationDepend)obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load GaodeLocationDependManager exception: " + throwable);
            }
        }
    }

    // ------------------ILocationDepend------------------------------------------------------
    @Override
    public void tryLocale(boolean forceUpdate, boolean onlyUpdateOnce) {
        if (this.mGaodeLocationDependAdapter != null) {
            this.mGaodeLocationDependAdapter.tryLocale(forceUpdate, onlyUpdateOnce);
        }
    }

    @Override
    public JSONObject getLocationData() {
        if (this.mGaodeLocationDependAdapter != null) {
            return this.mGaodeLocationDependAdapter.getLocationData();
        }
        // A null result can mean either no adapter or no data from the adapter, so callers must
        // null-check.
        return null;
    }

    @Override
    public long getLocTime() {
        if (this.mGaodeLocationDependAdapter != null) {
            return this.mGaodeLocationDependAdapter.getLocTime();
        }
        return 0;
    }

    @Override
    public boolean isDataNew(long timeIn) {
        if (this.mGaodeLocationDependAdapter != null) {
            return this.mGaodeLocationDependAdapter.isDataNew(timeIn);
        }
        return false;
    }
}
