/*
 * Manages hot-fix patch files kept under the app's files directory. The singleton registers itself
 * as the remote patch hook and the patch library's log hook, turns server-supplied patch entries
 * into download requests, and hands downloaded files to a PatchManager to apply at runtime. Stored
 * files follow the pattern "<name>-<versioncode>.apatch", and the local listing, the version
 * comparisons and the download names all parse or build it. initTTHotFix must finish loading,
 * which sets mInited, before removePatch, removeAllPatch or addRunTimePatch do anything. The
 * static lock guards singleton creation as well as the directory scans, copies and removals.
 */
package com.ss.android.saveu.patch;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.euler.andfix.ExceptionLog;
import com.alipay.euler.andfix.patch.PatchManager;
import com.alipay.euler.andfix.util.FileUtil;
import com.bytedance.common.utility.StringUtils;
import com.ss.android.saveu.TTModuleConfigure;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTPatchManager implements ExceptionLog.IAndFixLog,
        ModuleConfigHook.IPatchHook {

    /**
     * 2097152 bytes is 2 MiB (2 × 1024 × 1024), passed as the size cap of every download request
     * built in remotePatchInfos.
     */
    private static final int SIZE_LIMIT = 2097152;

    /**
     * apatch file handle.
     */
    private static final String DIR = "apatch";

    /**
     * download apatch file handle.
     */
    private static final String DOWNLOAD_DIR = "apatchDownload";

    private static final String SUFFIX = ".apatch";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile TTPatchManager sTTPatchManager;

    private Context mContext;

    private volatile PatchManager mPatchManager;

    private volatile boolean mInited;

    /**
     * One monitor serves both singleton creation and the patch file operations, so scans, copies
     * and removals never interleave.
     */
    private static Object mLock = new Object();

    /**
     * Only the context from the first successful call is kept; contexts passed on later calls are
     * ignored.
     */
    public static TTPatchManager getInstance(Context context) {
        if (sTTPatchManager == null) {
            synchronized (mLock) {
                if (sTTPatchManager == null) {
                    sTTPatchManager = new TTPatchManager(context);
                }
            }
        }
        return sTTPatchManager;
    }

    private TTPatchManager(Context context) {
        mContext = context;
        // Because the constructor runs once, the remote patch hook is registered once per process.
        TTModuleConfigure.setRemotePatchHook(this);
    }

    /**
     * 返回当前所有的patch文件信息.
     */
    public JSONArray getLocalPatchInfo() {
        // Callers get an empty array, never null, when there is no context or no patch directory.
        JSONArray jsonArray = new JSONArray();
        if (mContext == null) {
            return jsonArray;
        }
        File dir = new File(mContext.getFilesDir(), DIR);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // A file whose version part is not numeric makes getFileInfo throw; the per-file catch
            // skips just that entry and keeps the rest.
            for (File file : files) {
                try {
                    JSONObject jsonObject = getFileInfo(file);
                    if (jsonObject != null && jsonObject.length() > 0) {
                        jsonArray.put(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Example: "fix-12.apatch" gives start 3 (the dash) and end 6 (the last dot), so name is "fix"
     * and code is "12", producing {"patch_name":"fix.apatch","versioncode":12}; names without the
     * suffix or without a dash before the last dot yield null.
     */
    private JSONObject getFileInfo(File file) throws Exception {
        String fileName = file.getName();
        if (StringUtils.isEmpty(fileName) || !fileName.endsWith(SUFFIX)) {
            return null;
        }

        int start = fileName.lastIndexOf("-");
        int end = fileName.lastIndexOf(".");
        // start <= 0 also rejects a leading dash, which would otherwise leave an empty name.
        if (start <= 0 || end <= 0 || start >= end) {
            return null;
        }

        String name = fileName.substring(0, start);
        String codetemp = fileName.substring(start + 1, end);
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(codetemp)) {
            return null;
        }

        JSONObject object = new JSONObject();
        String patchFileName = name + SUFFIX;
        object.put("patch_name", patchFileName);
        object.put("versioncode", Integer.parseInt(codetemp));

        return object;
    }

    /**
     * 检测文件是否存在.
     */
    public boolean checkFileExists(String patchName) {
        if (StringUtils.isEmpty(patchName)) {
            return false;
        }

        File dir = new File(mContext.getFilesDir(), DIR);
        if (dir.exists() && dir.isDirectory()) {
            // patchName is resolved directly inside the patch directory, so it must be the full
            // stored name with version and suffix.
            File file = new File(dir, patchName);
            if (file.exists()) {
                return true;
            }

        }
        return false;
    }

    /**
     * 注册热修复的接口.
     */
    public void initTTHotFix(String appVersion, boolean print) {
        // After one successful load, every later call returns here.
        if (mInited) {
            return;
        }
        try {
            // The log hook is installed even when the checks below end setup early.
            ExceptionLog.setHook(this);
            // mPatchManager is non-null after an earlier call with print set, so later calls stop
            // here and never load patches.
            if (StringUtils.isEmpty(appVersion) || mContext == null || mPatchManager != null) {
                return;
            }
            mPatchManager = new PatchManager(mContext);
            // With print set, all stored patches are removed and none are loaded; mInited stays
            // false, so the other patch methods stay disabled.
            if (print) {
                mPatchManager.removeAllPatch();
                return;
            }
            // init receives the current app version before loadPatch applies the stored patches;
            // mInited is set only after both return.
            mPatchManager.init(appVersion);// current version
            mPatchManager.loadPatch();
            mInited = true;
        } catch (Throwable e) {
            // Clearing the manager on failure lets a later call start setup again from scratch.
            mPatchManager = null;
            e.printStackTrace();
        }
    }

    /**
     * 移除补丁.
     */
    private void removePatch(File file) {
        if (!mInited || mPatchManager == null || file == null || file.isDirectory()) {
            return;
        }
        try {
            // Serialized with the scans and copies; when called from checkoutOldVersionPatch the
            // lock is already held, which Java monitors allow.
            synchronized (mLock) {
                mPatchManager.removePatch(file);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 将apatch文件copy到指定的目录.
     *
     * @param file 要加载的apatch文件
     */
    public void addPatchToDest(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return;
        }
        try {
            synchronized (mLock) {
                File patchfile = new File(mContext.getFilesDir(), DIR);
                File newFile = new File(patchfile, file.getName());
                // Re-checked under the lock because the file can vanish after the first check; the
                // exception is caught below and only logged.
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // An existing file of the same name is never overwritten; since names carry the
                // version code, a new version gets its own file.
                if (newFile.exists()) {
                    return;
                }
                FileUtil.copyFile(file, newFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除所有的patch.
     */
    public void removeAllPatch() {
        if (!mInited || mPatchManager == null) {
            return;
        }
        try {
            mPatchManager.removeAllPatch();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否需要开启补丁下载流程.
     *
     * @param name 补丁名
     * @param versioncode 补丁版本
     * @return 是否开启下载流程
     */
    public boolean checkoutDownLoadSwitch(String name, int versioncode) {
        // Returns true for a blank name, a non-positive version, any exception, or a stored file
        // with this prefix whose version is at least versioncode; false only when every stored
        // match is older.
        if (StringUtils.isEmpty(name) || versioncode <= 0) {
            return true;
        }

        try {
            synchronized (mLock) {
                // Keeps the text before the last dash, e.g. "fix-12" becomes "fix"; with no dash
                // lastIndexOf gives -1, substring throws, and the catch returns true.
                int start = name.lastIndexOf("-");
                name = name.substring(0, start);

                if (mContext == null) {
                    return false;
                }
                File dir = new File(mContext.getFilesDir(), DIR);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        String fileName = file.getName();
                        // Matching is by prefix, so every stored file whose name begins with the
                        // prefix is compared.
                        if (fileName.startsWith(name)) {
                            // The version sits between the last dash and the last dot, e.g.
                            // "fix-9.apatch" gives 9; a parse failure ends the whole scan through
                            // the catch.
                            int oldversioncode = Integer.parseInt(
                                    fileName.substring(fileName.lastIndexOf("-") + 1,
                                            fileName.lastIndexOf(".")));
                            if (oldversioncode >= versioncode) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * 判断是否有版本号比它新的补丁，如果有则删除这个低版本的补丁文件.
     *
     * @param name 补丁名
     * @param versioncode 补丁版本号
     * @return 该补丁是否为旧的版本
     */
    public boolean checkoutOldVersionPatch(String name, int versioncode) {
        if (StringUtils.isEmpty(name) || versioncode <= 0) {
            return false;
        }

        // Set when at least one older file is found; every matching older file is handed to
        // removePatch, not just the first.
        boolean flag = false;
        try {
            synchronized (mLock) {
                int start = name.lastIndexOf("-");
                name = name.substring(0, start);
                if (mContext == null) {
                    return false;
                }
                File dir = new File(mContext.getFilesDir(), DIR);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        String fileName = file.getName();
                        if (fileName.startsWith(name)) {
                            int oldversioncode = Integer.parseInt(
                                    fileName.substring(fileName.lastIndexOf("-") + 1,
                                            fileName.lastIndexOf(".")));
                            if (oldversioncode < versioncode) {
                                // removePatch does nothing before initialization, yet the flag is
                                // still set for that file.
                                removePatch(file);
                                flag = true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // treated as an old version when the check fails
            flag = true;
        }
        return flag;
    }

    /**
     * 补丁app运行时期补丁.
     *
     * @param path apatch文件的地址
     */
    public void addRunTimePatch(String path) {
        // Runtime patches are applied only after initTTHotFix has loaded successfully.
        if (!mInited || mPatchManager == null || StringUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            // The first event is reported before addPatch and the second only after it returns, so
            // a failing addPatch reports the first event plus a patchException rate event.
            monitorPatch(6, file.getName(), "downloadsuccess");
            mPatchManager.addPatch(path);
            monitorPatch(5, file.getName(), "patchaddsuccess");
        } catch (Throwable e) {
            // Failures while reporting are swallowed so that they cannot replace the original
            // exception.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("exception", e.toString());
                if (TTModuleConfigure.getInstance(mContext).getMonitorListener() != null) {
                    TTModuleConfigure.getInstance(mContext).getMonitorListener()
                            .monitorStatusRate("patchException", 0, jsonObject);
                }
            } catch (Throwable t) {
            }
            e.printStackTrace();
        }
    }

    @Override
    public void remotePatchInfos(JSONArray jsonArray) {
        // Each entry is handled on its own: offline entries are skipped, and a missing "md5" or
        // "url" makes getString throw, dropping only that entry.
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optBoolean("offline", false)) {
                    continue;
                }

                // optInt gives 0 when "versioncode" is absent, so such an entry is named
                // "<name>-0.apatch".
                String fileName = getFileName(jsonObject.optString("patch_name"),
                        jsonObject.optInt("versioncode"));
                if (StringUtils.isEmpty(fileName)) {
                    continue;
                }

                TTDownloadRequest request = new TTDownloadRequest.Builder()
                        .setFileDir(getFileDir())
                        .setFileName(fileName)
                        .setMd5(jsonObject.getString("md5"))
                        .setmMaxLimited(SIZE_LIMIT)
                        .setUrl(jsonObject.getString("url"))
                        .setVersionCode(jsonObject.optInt("versioncode"))
                        .setWifiOnly(jsonObject.optBoolean("wifionly", false))
                        .build();
                PatchDownloader.getPatchDownloader(mContext).download(request);
                // Reported once download() has returned.
                monitorPatch(4, fileName, "download");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendAndFixLog(String eventName, JSONObject jsonObject) {
        if (TextUtils.isEmpty(eventName) || jsonObject == null) {
            return;
        }
        if (TTModuleConfigure.getInstance(mContext).getMonitorListener() != null) {
            TTModuleConfigure.getInstance(mContext).getMonitorListener()
                    .monitorStatusRate(eventName, 0, jsonObject);
        }
    }

    /**
     * Example: "fix.apatch" with 12 gives "fix-12.apatch"; a name with no dot makes substring
     * throw and yields null, and a name that resolves outside the download directory, such as one
     * containing "../", fails the canonical path check and yields null.
     */
    private String getFileName(String patchName, int versionCode) {
        if (StringUtils.isEmpty(patchName)) {
            return null;
        }
        try {
            String fileName = patchName.substring(0, patchName.lastIndexOf(".")) + "-" + String.valueOf(versionCode) + SUFFIX;
            File dir = new File(mContext.getFilesDir(), DOWNLOAD_DIR);
            String dirPath = dir.getCanonicalPath();
            String filePath = new File(dir, fileName).getCanonicalPath();
            if (!filePath.startsWith(dirPath + File.separator)) {
                return null;
            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the files directory cannot be obtained.
     */
    private String getFileDir() {
        try {
            return new File(mContext.getFilesDir(), DOWNLOAD_DIR).getPath();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reporting errors are logged and swallowed so they never break the patch flow.
     */
    private void monitorPatch(int type, String patchName, String patchtype) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("patchName", patchName);
            jsonObject.put("patchtype", patchtype);
            if (TTModuleConfigure.getInstance(mContext).getMonitorListener() != null) {
                TTModuleConfigure.getInstance(mContext).getMonitorListener()
                        .monitorPatch("patch", type, jsonObject);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
