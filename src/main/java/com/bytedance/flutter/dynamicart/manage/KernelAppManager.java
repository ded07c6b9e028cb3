/*
 * Keeps a registry of installed kernel plugins, both in memory and in three SharedPreferences
 * files, and decides at startup which of them survive. init builds the verifier and loads the
 * saved KernelApp JSON into the map. It then drops any entry that is expired, missing on disk or
 * failing verification, or every entry if the ROM changed, then runs the installer and reports the
 * installed list. A plugin becomes active when its path is handed out. While a plugin is active, a
 * newer version of it is queued as pending and the old one is marked expired. Releasing the plugin
 * triggers another install pass.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.common.utility.io.FileUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.http.PluginDownloadBean;
import com.bytedance.flutter.dynamicart.reporter.PluginReportManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager;
import com.bytedance.flutter.dynamicart.util.PathUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KernelAppManager {
    private static final String TAG = KernelAppManager.class.getSimpleName();
    private static final String KERNEL_APP_INSTALLED_CONFIG = "kernel_app_installed_config";
    private static final String KERNEL_APP_CONFIG = "kernel_app_config";
    private static final String KERNEL_APP_PLUGIN_INFO = "kernel_app_plugin_info";

    private static final String ROM_LAST = "ROM_LAST";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile KernelAppManager INSTANCE = null;
    /**
     * Keyed by plugin name, one entry per name. A concurrent map because it is read and written
     * both inside and outside the mActiveKernelApps lock.
     */
    private final Map<String, KernelApp> mKernelAppMap = new ConcurrentHashMap<>();
    /**
     * Names whose installed path has been handed out. Each access in the shown code synchronizes
     * on this set itself, which is how checking for active use and deleting stay atomic.
     */
    private final Set<String> mActiveKernelApps = new HashSet<>();
    /**
     * Names of newer versions that could not be installed because the old version was still
     * active. markPluginIsReleased checks this set, and notifyKernelAppInstalled clears it.
     */
    private final Set<String> mPendingKernelApps = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Names dropped at startup because their saved state was 2 (expired). isUpgradingKernelApp
     * reads this set.
     */
    private final Set<String> mUpgradingKernelApp = new HashSet<>();
    private SharedPreferences mInstalledPreferences;
    private SharedPreferences mConfigPreferences;
    private SharedPreferences mPluginInfoPreferences;
    private KernelAppVerifier verifier;

    /**
     * Dynamicart.getContext() must already return a context before the first getInstance call.
     */
    private KernelAppManager() {
        mInstalledPreferences = Dynamicart.getContext().getSharedPreferences(KERNEL_APP_INSTALLED_CONFIG, Context.MODE_PRIVATE);
        mConfigPreferences = Dynamicart.getContext().getSharedPreferences(KERNEL_APP_CONFIG, Context.MODE_PRIVATE);
        mPluginInfoPreferences = Dynamicart.getContext().getSharedPreferences(KERNEL_APP_PLUGIN_INFO, Context.MODE_PRIVATE);
    }

    public static KernelAppManager getInstance() {
        if (null == INSTANCE) {
            synchronized (KernelAppManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new KernelAppManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Order matters: loadInstallState calls isKernelAppValid, which needs the verifier, and it
     * works on the map that parseInstallInfo fills.
     */
    public void init() {
        verifier = new KernelAppVerifier();
        parseInstallInfo();
        loadInstallState();
        install(new Runnable() {
            @Override
            public void run() {
                PluginReportManager.getInstance().reportInstalledPlugin();
            }
        });
    }

    /**
     * 解析本地安装插件配置文件
     */
    private void parseInstallInfo() {
        // Each value is the JSON that saveInstallInfo wrote under the plugin name. Non-string
        // values are skipped, and unparseable JSON is logged and skipped, so a bad entry never
        // stops the load.
        final Map<String, ?> installMaps = mInstalledPreferences.getAll();
        if (!installMaps.isEmpty()) {
            for (Map.Entry<String, ?> entry : installMaps.entrySet()) {
                if (entry.getValue() instanceof String) {
                    try {
                        KernelApp kernelApp = KernelApp.fromJson(new JSONObject((String) entry.getValue()));
                        if (kernelApp != null) {
                            mKernelAppMap.put(entry.getKey(), kernelApp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private void saveInstallInfo(KernelApp kernelApp) {
        if (kernelApp == null) {
            return;
        }
        // apply writes asynchronously. Saving again under the same plugin name replaces the
        // earlier record.
        mInstalledPreferences.edit().putString(kernelApp.pluginName, kernelApp.toJson().toString()).apply();
    }

    /**
     * 加载本地内核插件,并对其进行初步验证
     */
    private void loadInstallState() {
        if (mKernelAppMap.isEmpty()) {
            return;
        }
        // Entries are removed through the iterator so that the map can be changed during the loop.
        Iterator<Map.Entry<String, KernelApp>> iterator = mKernelAppMap.entrySet().iterator();
        // ROM 版本变化时清除全部已安装插件
        boolean newRom = isNewRom();
        // isNewRom is called only once because it also stores the current ROM, so a second call
        // would always return false.
        while (iterator.hasNext()) {
            Map.Entry<String, KernelApp> entry = iterator.next();
            KernelApp kernelApp = entry.getValue();
            // Kept entries are reported with state 5. All four checks must pass, and a new ROM
            // removes every entry.
            if (!newRom && !isKernelAppExpired(kernelApp) && isKernelAppInstalled(kernelApp) && isKernelAppValid(kernelApp)) {
                DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(kernelApp, 5));
            } else {
                // State 2 is saved by tryUninstallKernelApp when an active plugin was superseded.
                // That is why an expired entry is recorded as upgrading before its files are
                // removed.
                if (isKernelAppExpired(kernelApp)) {
                    mUpgradingKernelApp.add(kernelApp.pluginName);
                }
                deleteKernelApp(kernelApp);
                iterator.remove();
            }
        }
    }

    /**
     * This call completes a pending upgrade. The name leaves the pending set, and the new version
     * replaces the old one in the map and in the preferences.
     */
    void notifyKernelAppInstalled(KernelApp kernelApp) {
        if (kernelApp == null) {
            return;
        }
        mPendingKernelApps.remove(kernelApp.pluginName);
        mKernelAppMap.put(kernelApp.pluginName, kernelApp);
        saveInstallInfo(kernelApp);
    }

    public void savePluginInfo(String md5, @NonNull PluginDownloadBean pluginDownloadBean) {
        // Nothing is stored without an md5 key or with a version code that is not positive.
        if (TextUtils.isEmpty(md5) || pluginDownloadBean.mVersionCode <= 0) {
            return;
        }

        // A max app version of 0 means no upper bound. Note that this changes the bean the caller
        // passed in.
        if (pluginDownloadBean.mMaxAppVersion == 0) {
            pluginDownloadBean.mMaxAppVersion = Integer.MAX_VALUE;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pluginId", pluginDownloadBean.mPluginId);
            jsonObject.put("pluginName", pluginDownloadBean.mPluginName);
            jsonObject.put("pluginVersionCode", pluginDownloadBean.mVersionCode);
            jsonObject.put("minAppVersion", pluginDownloadBean.mMinAppVersion);
            jsonObject.put("maxAppVersion", pluginDownloadBean.mMaxAppVersion);
            jsonObject.put("priority", pluginDownloadBean.priority);
            jsonObject.put("extra", pluginDownloadBean.mExtra);
            // commit is synchronous, so a later applyPluginInfo with the same md5 reads this
            // record.
            mPluginInfoPreferences.edit().putString(md5, jsonObject.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the metadata that savePluginInfo stored under this md5 onto the KernelApp. If no
     * record exists, only md5 is set. Missing keys become 0 or an empty string, except
     * maxAppVersion, which defaults to Integer.MAX_VALUE.
     */
    void applyPluginInfo(String md5, KernelApp kernelApp) {
        if (kernelApp == null || TextUtils.isEmpty(md5)) {
            return;
        }
        kernelApp.md5 = md5;

        String pluginJson = mPluginInfoPreferences.getString(md5, null);
        if (!TextUtils.isEmpty(pluginJson)) {
            try {
                JSONObject jsonObject = new JSONObject(pluginJson);
                kernelApp.pluginId = jsonObject.optInt("pluginId");
                kernelApp.pluginName = jsonObject.optString("pluginName");
                kernelApp.pluginVersion = jsonObject.optInt("pluginVersionCode");
                kernelApp.minAppVersion = jsonObject.optInt("minAppVersion");
                kernelApp.maxAppVersion = jsonObject.optInt("maxAppVersion", Integer.MAX_VALUE);
                kernelApp.priority = jsonObject.optInt("priority");
                kernelApp.extra = jsonObject.optString("extra");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private boolean isKernelAppValid(KernelApp kernelApp) {
        // The checks short-circuit in this order: client version, then plugin version, then
        // dependencies.
        return verifier.isClientVersionValid(kernelApp) &&
                verifier.isKernelAppVersionValid(kernelApp) &&
                verifier.isKernelAppDependenciesValid(kernelApp);
    }

    KernelAppVerifier getVerifier() {
        return verifier;
    }

    /**
     * 插件是否需要安装,如果当前存在这个同名，非激活状态的插件，那么会删掉
     */
    boolean isNeedInstall(KernelApp kernelApp) {
        if (kernelApp == null) {
            return false;
        }
        // Example: local version 3 and incoming version 4 lead to an uninstall attempt. If version
        // 3 is active, the incoming plugin gets state 0, is queued as pending and false is
        // returned. An equal or lower incoming version gets state 4 and is not installed.
        KernelApp localKernelApp = mKernelAppMap.get(kernelApp.pluginName);
        if (localKernelApp == null) {
            return true;
        } else if (localKernelApp.pluginVersion < kernelApp.pluginVersion) {
            if (tryUninstallKernelApp(localKernelApp)) {
                return true;
            } else {
                kernelApp.state = 0;
                mPendingKernelApps.add(kernelApp.pluginName);
                return false;
            }
        } else {
            kernelApp.state = 4;
            return false;
        }
    }

    public boolean isUpgradingKernelApp(String pluginName) {
        return mUpgradingKernelApp.contains(pluginName);
    }

    /**
     * 卸载指定名称和版本的插件
     */
    public void uninstallKernelApp(String name, int versionCode) {
        // Empty names and versions that are not positive are ignored.
        if (TextUtils.isEmpty(name) || versionCode <= 0) {
            return;
        }
        KernelApp kernelApp = mKernelAppMap.get(name);
        // Only an exact version match is uninstalled. Any other version leaves the local plugin
        // untouched.
        if (kernelApp != null && kernelApp.pluginVersion == versionCode) {
            tryUninstallKernelApp(kernelApp);
        }
    }

    private boolean tryUninstallKernelApp(KernelApp kernelApp) {
        if (kernelApp == null) {
            return false;
        }
        // Holding the active-set lock stops getKernelAppPath from handing out a path between the
        // active check and the deletion.
        synchronized (mActiveKernelApps) {
            if (isKernelAppActive(kernelApp)) {
                // An active plugin stays in the map but is saved with state 2 and reported with
                // state 7. At the next startup, loadInstallState deletes it and lists it as
                // upgrading.
                kernelApp.state = 2;
                saveInstallInfo(kernelApp);
                notifyInstalledExpired(kernelApp);
                return false;
            }
            // An inactive plugin is removed from the map, its files and preferences are deleted,
            // and state 9 is reported.
            mKernelAppMap.remove(kernelApp.pluginName);
            deleteKernelApp(kernelApp);
            notifyUninstalled(kernelApp);
            return true;
        }
    }

    private boolean isKernelAppActive(KernelApp kernelApp) {
        if (kernelApp == null) {
            return false;
        }
        return mActiveKernelApps.contains(kernelApp.pluginName);
    }

    private void notifyInstalledExpired(KernelApp kernelApp) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(kernelApp, 7));
    }

    private void notifyUninstalled(KernelApp kernelApp) {
        DynamicartStateManager.getInstance().modifyState(DynamicartState.fromKernelApp(kernelApp, 9));
    }

    private boolean isKernelAppExpired(KernelApp kernelApp) {
        if (kernelApp == null) {
            return false;
        }
        return kernelApp.state == 2;
    }


    private boolean isKernelAppInstalled(KernelApp kernelApp) {
        if (kernelApp == null) {
            return false;
        }
        // A plugin counts as installed only if its installed package file exists on disk.
        File dir = PathUtils.getInstalledPackageFile(kernelApp);
        return dir.exists();
    }

    private void deleteKernelApp(KernelApp kernelApp) {
        if (kernelApp == null) {
            return;
        }
        // The result of delete is ignored. The install record is removed under the plugin name and
        // the info record under the md5.
        PathUtils.getInstalledPackageFile(kernelApp).delete();
        mInstalledPreferences.edit().remove(kernelApp.pluginName).apply();
        mPluginInfoPreferences.edit().remove(kernelApp.md5).apply();
    }

    /**
     * Both overloads delegate to the installer. This one passes no completion callback.
     */
    public void install() {
        KernelAppInstaller.installDownloaded(null);
    }

    public void install(Runnable callback) {
        KernelAppInstaller.installDownloaded(callback);
    }

    public KernelApp getKernelApp(String pluginName) {
        return mKernelAppMap.get(pluginName);
    }

    /**
     * 获取插件路径
     */
    public String getKernelAppPath(String pluginName) {
        // An unknown name returns null without being marked. A known name stays active until
        // markPluginIsReleased removes it.
        synchronized (mActiveKernelApps) {
            if (!mKernelAppMap.containsKey(pluginName)) {
                return null;
            }
            mActiveKernelApps.add(pluginName);
            return PathUtils.getInstalledPackageFile(mKernelAppMap.get(pluginName)).getAbsolutePath();
        }

    }

    /**
     * 获取本地已安装插件列表
     */
    public LinkedList<KernelApp> getInstalledKernelApps() {
        // Returns a copy, so callers can change the list without affecting the registry. The order
        // follows the concurrent map's iteration, which is not stable.
        return new LinkedList<>(mKernelAppMap.values());
    }

    /**
     * 清理所有数据（包括preferences以及下载好的文件）
     */
    public void clearData() {
        // Only persisted data and files are cleared. The in-memory map and the sets keep their
        // contents.
        mPluginInfoPreferences.edit().clear().commit();
        mInstalledPreferences.edit().clear().commit();
        mConfigPreferences.edit().clear().commit();
        // A failure while clearing a directory is logged, and any directories not yet cleared keep
        // their files.
        try {
            FileUtils.clearDir(PathUtils.getDownloadDirPath());
            FileUtils.clearDir(PathUtils.getInstallDirPath());
            FileUtils.clearDir(PathUtils.getPendingInstallDirPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放插件，如果存在pending的内核则触发install流程
     */
    public void markPluginIsReleased(String name) {
        // A pending name starts a full install pass while the lock is held. The name stays pending
        // until notifyKernelAppInstalled removes it.
        synchronized (mActiveKernelApps) {
            mActiveKernelApps.remove(name);
            if (mPendingKernelApps.contains(name)) {
                install();
            }
        }
    }

    /**
     * 保存最后一次的 ROM 版本信息
     */
    private void saveLastRomInfo(@NonNull String romInfo) {
        SharedPreferences.Editor editor = mConfigPreferences.edit();
        editor.putString(ROM_LAST, romInfo);
        editor.apply();
    }

    @NonNull
    private String getLastRomInfo() {
        // Returns an empty string when no ROM has been saved yet, which isNewRom treats as not
        // new.
        return mConfigPreferences.getString(ROM_LAST, "");
    }

    /**
     * ROM 版本是否发生了变化
     *
     * @return ROM 版本是否发生了变化
     */
    private boolean isNewRom() {
        // The current ROM is stored before the comparison. Example: last "A" and current "B"
        // returns true. On the first run the last value is empty, so the result is false and
        // nothing is wiped.
        String lastRomName = getLastRomInfo();
        String currentRomName = Build.VERSION.INCREMENTAL;
        saveLastRomInfo(currentRomName);
        if (TextUtils.isEmpty(lastRomName) || TextUtils.isEmpty(currentRomName)) {
            return false;
        }
        return !lastRomName.equals(currentRomName);
    }
}
