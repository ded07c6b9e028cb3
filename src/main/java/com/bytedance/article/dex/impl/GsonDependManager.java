/*
 * Wraps JSON conversion calls behind IGsonDepend and forwards them to an adapter created by
 * reflection from ADAPTER_CLASS when the singleton is built, or supplied through setAdapter.
 * Logger.debug() chooses between two error modes. When it returns true, loading and conversion
 * failures are rethrown wrapped in IllegalArgumentException so they surface at once; otherwise
 * they are logged and the call returns null. Null is also returned when no adapter exists, so a
 * null result can mean a missing adapter, a failed conversion, or a null produced by the adapter
 * itself.
 */
package com.bytedance.article.dex.impl;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IGsonDepend;
import com.bytedance.article.dex.util.Singleton;
import com.bytedance.common.utility.Logger;

import java.lang.reflect.Type;

public class GsonDependManager implements IGsonDepend {
    private static final String ADAPTER_CLASS = "com.ss.android.article.base.app.GsonDependAdapter";

    private static Singleton<GsonDependManager> sInstance =
            new Singleton<GsonDependManager>() {
                @Override
                protected GsonDependManager create() {
                    GsonDependManager manager = new GsonDependManager();
                    manager.inject();
                    return manager;
                }
            };

    public static GsonDependManager inst() {
        return sInstance.get();
    }

    private IGsonDepend mGsonDependAdapter;

    public void setAdapter(IGsonDepend mGsonDependAdapter) {
        this.mGsonDependAdapter = mGsonDependAdapter;
    }

    /**
     * In debug mode a load failure is rethrown from here and escapes create(), instead of leaving
     * a manager with a null adapter.
     */
    private void inject() {
        if (mGsonDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Object obj = Class.forName(ADAPTER_CLASS).newInstance();
                if (obj instanceof IGsonDepend) {
                    mGsonDependAdapter = (IGsonDepend) obj;
                }
            } catch (Throwable throwable) {
                Log.d("DexParty", "load GsonDependManager exception: " + throwable);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(throwable);
                }
            }
        }
    }

    // ------------------IGsonDepend------------------------------------------------------
    @Override
    public <T> T fromJson(String json, Class<T> typeOfT) {
        // Only Exception is caught, so Errors raised by the adapter propagate in both modes. For
        // example, malformed json with Logger.debug() false logs the exception and returns null;
        // with it true, the caller gets an IllegalArgumentException whose cause is the original
        // exception.
        if (mGsonDependAdapter != null) {
            try {
                return mGsonDependAdapter.fromJson(json, typeOfT);
            } catch (Exception e) {
                Log.d("GsonDependManager", "fromJson exception: " + e);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public <T> T fromJson(String json, Type typeOfT) {
        // This Type overload serves generic targets, and its error handling matches the Class
        // overload.
        if (mGsonDependAdapter != null) {
            try {
                return mGsonDependAdapter.fromJson(json, typeOfT);
            } catch (Exception e) {
                Log.d("GsonDependManager", "fromJson exception: " + e);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public String toJson(Object src) {
        if (mGsonDependAdapter != null) {
            try {
                return mGsonDependAdapter.toJson(src);
            } catch (Exception e) {
                Log.d("GsonDependManager", "toJson exception: " + e);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public <T> String toJson(Object src, Type typeOfSrc) {
        // typeOfSrc is passed to the adapter unchanged alongside src. Failures follow the same
        // rule: rethrow in debug mode, otherwise return null.
        if (mGsonDependAdapter != null) {
            try {
                return mGsonDependAdapter.toJson(src, typeOfSrc);
            } catch (Exception e) {
                Log.d("GsonDependManager", "toJson exception: " + e);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public Type canonicalize(Type type) {
        // Returns null when there is no adapter or, outside debug mode, when the adapter throws,
        // so the result is not always a usable Type.
        if (mGsonDependAdapter != null) {
            try {
                return mGsonDependAdapter.canonicalize(type);
            } catch (Exception e) {
                Log.d("GsonDependManager", "canonicalize exception: " + e);
                if (Logger.debug()) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        }
        return null;
    }
}
