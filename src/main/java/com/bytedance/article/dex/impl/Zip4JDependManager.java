/*
 * Forwards zip extraction to an IZip4JDepend adapter loaded by reflection when inst() builds the
 * manager, and setAdapter can replace it later. Without an adapter, unzipFileToDir returns
 * normally having extracted nothing, so callers cannot tell from the call alone that no files were
 * written.
 */
package com.bytedance.article.dex.impl;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.article.dex.IZip4JDepend;
import com.bytedance.article.dex.util.Singleton;

import java.io.File;

public class Zip4JDependManager implements IZip4JDepend {
    private static Singleton<Zip4JDependManager> sInstance = new Singleton<Zip4JDependManager>() {
        @Override
        protected Zip4JDependManager create() {
            Zip4JDependManager manager = new Zip4JDependManager();
            manager.inject();
            return manager;
        }
    };

    public static Zip4JDependManager inst() {
        return sInstance.get();
    }

    private IZip4JDepend mZip4JDependAdapter;

    public void setAdapter(IZip4JDepend adapter){
        this.mZip4JDependAdapter = adapter;
    }

    private static final String ADAPTER_CLASS = "com.ss.android.dex.party.zip4j.Zip4JDependAdapter";

    private void inject() {
        if (mZip4JDependAdapter == null) {
            if (TextUtils.isEmpty(ADAPTER_CLASS)) {
                return;
            }
            try {
                Class<?> clazz = Class.forName(ADAPTER_CLASS);
                Object instance = clazz.newInstance();
                // A loaded class that does not implement IZip4JDepend is ignored, and load errors
                // are only logged, so the adapter stays null.
                if (instance instanceof IZip4JDepend) {
                    mZip4JDependAdapter = (IZip4JDepend) instance;
                }
            } catch (Throwable e) {
                Log.d("DexParty", "load Zip4JDependManager exception: " + e);
            }
        }
    }

    @Override
    public void unzipFileToDir(File unzipFile, File targetDir) throws Exception {
        // Exceptions from the adapter reach the caller unchanged.
        if(mZip4JDependAdapter != null){
            mZip4JDependAdapter.unzipFileToDir(unzipFile, targetDir);
        }
    }
}
