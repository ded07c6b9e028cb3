/*
 * Forwards HTTP response cache installation to an adapter class loaded by reflection, so callers
 * work whether or not that class is in the build. The instance from inst() runs inject() when it
 * is built, and setAdapter can later replace or clear the adapter. With no adapter, install does
 * nothing and throws nothing.
 */
package com.bytedance.article.dex.impl;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IHttpResponseCacheDepend;
import com.bytedance.article.dex.util.Singleton;

import java.io.File;
import java.io.IOException;

public class HttpResponseCacheDependManager implements IHttpResponseCacheDepend {

    private static Singleton<HttpResponseCacheDependManager> sInstance = new Singleton<HttpResponseCacheDependManager>() {
        @Override
        protected HttpResponseCacheDependManager create() {
            HttpResponseCacheDependManager urlDependManager = new HttpResponseCacheDependManager();
            // Injection runs before the instance is handed out, so callers of inst() see the
            // adapter if it could be loaded.
            urlDependManager.inject();
            return urlDependManager;
        }
    };

    public static HttpResponseCacheDependManager inst() {
        return sInstance.get();
    }

    private IHttpResponseCacheDepend mHttpResponseCacheDependAdapter;

    public void setAdapter(IHttpResponseCacheDepend adapter){
        this.mHttpResponseCacheDependAdapter = adapter;
    }

    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.httpresponsecache.HttpResponseCacheDependAdapter";

    private void inject() {
        if (mHttpResponseCacheDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Class<?> clazz = Class.forName(ADAPTER_CLASS);
                // Class.newInstance needs an accessible no-argument constructor. Any failure,
                // including a missing class, lands in the catch and leaves the adapter null.
                Object instance = clazz.newInstance();
                if (instance instanceof IHttpResponseCacheDepend) {
                    mHttpResponseCacheDependAdapter = (IHttpResponseCacheDepend) instance;
                }
            } catch (Throwable e) {
                Log.d("DexParty", "load HttpResponseCacheDependManager exception: " + e);
            }
        }
    }

    @Override
    public void install(File cacheDir, long maxSize) throws IOException {
        if(mHttpResponseCacheDependAdapter != null){
            mHttpResponseCacheDependAdapter.install(cacheDir, maxSize);
        }
    }
}
