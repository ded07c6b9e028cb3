/*
 * Stand-in for AndFix's PatchManager. The real library replaces ART methods at run time, which
 * needs a device; this plain stand-in keeps the patch files where the library keeps them
 * (files/apatch), drops them when the app version changes, and records which patches it was asked
 * to load or apply (no method is replaced).
 */
package com.alipay.euler.andfix.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.euler.andfix.ExceptionLog;
import com.alipay.euler.andfix.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PatchManager {
    private static final String DIR = "apatch";
    private static final String SUFFIX = ".apatch";
    private static final String SP_NAME = "_andfix_";
    private static final String SP_VERSION = "version";

    private final Context mContext;
    private final File mPatchDir;
    /** Patch files loaded or applied in this process, in order. */
    private final List<String> mApplied = Collections.synchronizedList(new ArrayList<String>());

    public PatchManager(Context context) {
        mContext = context;
        mPatchDir = new File(context.getFilesDir(), DIR);
    }

    /** Patches belong to one app version: a new version drops the old ones. */
    public void init(String appVersion) {
        if (!mPatchDir.isDirectory()) {
            mPatchDir.mkdirs();
        }
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(SP_VERSION, null);
        if (saved != null && !saved.equals(appVersion)) {
            removeAllPatch();
        }
        sp.edit().putString(SP_VERSION, appVersion).apply();
    }

    /** Loads every stored patch (records it as applied). */
    public void loadPatch() {
        File[] files = mPatchDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(SUFFIX)) {
                apply(file);
            }
        }
    }

    /** Stores a new patch file and applies it at once. */
    public void addPatch(String path) throws IOException {
        File src = new File(path);
        if (!src.isFile()) {
            throw new IOException("no patch at " + path);
        }
        File dest = new File(mPatchDir, src.getName());
        if (dest.exists()) {
            return;
        }
        FileUtil.copyFile(src, dest);
        apply(dest);
    }

    public void removePatch(File file) {
        if (file != null && file.delete()) {
            mApplied.remove(file.getName());
        }
    }

    public void removeAllPatch() {
        FileUtil.deleteFile(mPatchDir);
        mPatchDir.mkdirs();
        mApplied.clear();
    }

    public List<String> getAppliedPatches() {
        synchronized (mApplied) {
            return new ArrayList<>(mApplied);
        }
    }

    private void apply(File file) {
        if (!mApplied.contains(file.getName())) {
            mApplied.add(file.getName());
        }
        try {
            JSONObject data = new JSONObject();
            data.put("patch", file.getName());
            ExceptionLog.log("andfix_apply", data);
        } catch (Exception ignore) {
        }
    }
}
