/*
 * Fetches remote plugin and hot-fix patch settings by posting the locally installed plugins and
 * patches to a settings endpoint, then acts on the reply on the main thread. getTTModuleSettings
 * throttles calls by FETCH_SETTINGS_INTERVAL; getModuleSettings runs the POST on an ApiThread and
 * posts a ModuleData to the main-thread WeakHandler. handleMsg stores that data and calls
 * handleSettings, which gives patch entries to the static patch hook and, for each plugin entry,
 * either deletes the plugin or starts its download. The hot-fix and plugin switches control both
 * what is sent and what is acted on.
 */
package com.ss.android.saveu;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.frameworks.baselib.network.dispatcher.ApiThread;
import com.bytedance.frameworks.baselib.network.dispatcher.IRequest;
import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.dependency.BaseAttribute;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.ss.android.saveu.patch.ModuleConfigHook;
import com.ss.android.saveu.patch.TTPatchManager;
import com.ss.android.saveu.plugin.PluginDownloadManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTModuleConfigure implements WeakHandler.IHandler {

    private static final  String CONTECT_TYPE = "application/json; charset=utf-8";
    private static final int MAX_SIZE = 32 * 1024 * 1024;
    /**
     * Static, so setRemotePatchHook can be called before any instance exists; handleSettings skips
     * patch entries while it is null.
     */
    private static ModuleConfigHook.IPatchHook sPatchHook;
    private static Object mLock = new Object();
    private static final int MODULE_SETTINGS_SUCCESSS = 1000;
    private static final int MODULE_SETTINGS_ERROR = -1;
    /**
     * Defaults to two hours in milliseconds (2*60*60*1000 = 7,200,000). It is static and not final
     * because setSettingInterval changes it.
     */
    private static long FETCH_SETTINGS_INTERVAL = 2 * 60 * 60 * 1000;
    private static volatile TTModuleConfigure sInstance;
    private WeakHandler mHandler;
    /**
     * Starts at 0, so the first getTTModuleSettings call always fetches.
     */
    private volatile long mLastGetSettinsTime;
    private Context mContext;
    private ModuleData mModuleData;
    private volatile MonitorListener mMonitorListener;
    private boolean mHotFixOpen = true;
    private boolean mPluginOpen = true;

    public static class ModuleData {
        public JSONArray patchInfos;
        public JSONArray pluginInfos;
    }

    /**
     * A handler is created only for a non-null context; without one, fetched settings are never
     * delivered and handleSettings never runs.
     */
    private TTModuleConfigure(Context context) {
        mContext = context;
        //添加主线程消息
        if (mContext != null) {
            mHandler = new WeakHandler(Looper.getMainLooper(), this);
        }
    }

    /**
     * Double-checked locking on the volatile sInstance. The context from the first call is kept
     * and any later context is ignored.
     */
    public static TTModuleConfigure getInstance(Context context) {
        if (sInstance == null) {
            synchronized (mLock) {
                if (sInstance == null) {
                    sInstance = new TTModuleConfigure(context);
                }
            }
        }
        return sInstance;
    }

    public void setMonitorListener(MonitorListener listener) {
        // Only the first non-null listener is kept; resetMonitorListener has to be called before a
        // different one can be set.
        if (mMonitorListener == null && listener != null) {
            mMonitorListener = listener;
        }
    }

    public MonitorListener getMonitorListener() {
        return mMonitorListener;
    }

    public void resetMonitorListener() {
        mMonitorListener = null;
    }

    //热更新开关
    public void setHotFixOpen(boolean hotFixSwitch) {
        mHotFixOpen = hotFixSwitch;
    }

    /**
     * 设置插件开关
     */
    public void setPluginOpen(boolean pluginSwitch) {
        mPluginOpen = pluginSwitch;
    }

    public boolean isHotFixOpen() {
        return mHotFixOpen;
    }

    public boolean isPluginOpen() {
        return mPluginOpen;
    }

    /**
     * 设置定时器
     */
    public void setSettingInterval(long interval) {
        // Intervals under 10,000 ms are ignored; for example, 5000 keeps the current interval
        // while 60000 sets it to one minute.
        if (interval < 10 * 1000) {
            return;
        }
        FETCH_SETTINGS_INTERVAL = interval;
    }

    /**
     * 拉取配置信息
     */
    public void getTTModuleSettings() {
        long now = System.currentTimeMillis();
        // The comparison is strict: with a 7,200,000 ms interval and a last fetch at time T, a
        // call at T+7,200,000 does nothing and one at T+7,200,001 fetches. The timestamp is set
        // before the request, so a failed fetch also waits a full interval.
        if (now - mLastGetSettinsTime > FETCH_SETTINGS_INTERVAL) {
            mLastGetSettinsTime = now;
            getModuleSettings();
        }
    }

    public static void setRemotePatchHook(ModuleConfigHook.IPatchHook hookAdapter) {
        sPatchHook = hookAdapter;
    }


    /**
     * 上传自己插件信息和补丁信息
     */
    private void getModuleSettings() {
        new ApiThread("getModuleSettings", IRequest.Priority.NORMAL) {
            @Override
            public void run() {
                int tryTimes = 0;
                //出现异常时重试，最多尝试两次
                while (true) {
                    try {
                        if (tryTimes < 2 && NetworkUtils.isNetworkAvailable(mContext)) {
                            JSONObject sendData = new JSONObject();
                            //拼装插件数据
                            if (mPluginOpen) {
                                // A null list is replaced by an empty array, so the "plugin" key
                                // is always sent while the plugin switch is on; the same holds for
                                // "patch".
                                JSONArray pluginInfos = getPluginInfos();
                                if (pluginInfos == null) {
                                    pluginInfos = new JSONArray();
                                }
                                sendData.put("plugin", pluginInfos);
                            }
                            //拼装补丁数据
                            if (mHotFixOpen) {
                                JSONArray patchinfos = getPatchInfos();
                                if (patchinfos == null) {
                                    patchinfos = new JSONArray();
                                }
                                sendData.put("patch", patchinfos);
                            }

                            // 对请求url添加公参
                            String url = SaveuDependManager.inst().addCommonParams(Constants.getModuleSettingUrl(), true);
                            // 调用接口
                            String response = "";
                            // MAX_SIZE is passed as executePost's first argument; the JSON body is
                            // sent gzip-compressed.
                            response = SaveuDependManager.inst().executePost(MAX_SIZE, url, sendData.toString().getBytes(),
                                    NetworkUtils.CompressType.GZIP, CONTECT_TYPE);
                            if (!StringUtils.isEmpty(response)) {
                                JSONObject jsonResult = new JSONObject(response);
                                if (SaveuDependManager.inst().isApiSuccess(jsonResult)) {
                                    //获取服务器配置数据
                                    JSONObject settingData = jsonResult.getJSONObject("data");

                                    //解析配置数据
                                    ModuleData data = new ModuleData();
                                    // optJSONArray gives null for a missing key; handleSettings
                                    // checks for null before using either array.
                                    data.patchInfos = settingData.optJSONArray("patch");
                                    data.pluginInfos = settingData.optJSONArray("plugin");

                                    // Posting to the main looper makes handleSettings run on the
                                    // main thread, not on this ApiThread.
                                    if (mHandler != null) {
                                        // save setting info
                                        Message msg = mHandler.obtainMessage(MODULE_SETTINGS_SUCCESSS);
                                        msg.obj = data;
                                        mHandler.sendMessage(msg);
                                    }
                                    // Success ends the thread here, so no error message is sent
                                    // afterwards.
                                    return;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Logger.e("Request plugin config failed!!!");
                        e.printStackTrace();
                        tryTimes++;
                        continue;
                    }
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(MODULE_SETTINGS_ERROR);
                        mHandler.sendMessage(msg);
                    }
                    return;
                }
            }
        }.start();
    }

    /**
     * 获取插件信息
     */
    public JSONArray getPluginInfos() {
        //初始化
        if (!PluginPackageManager.isReady()) {
            // Waits for the plugin manager before reading attributes; getModuleSettings calls this
            // on the ApiThread.
            PluginPackageManager.waitForReady();
        }
        List<BaseAttribute> baseAttribute = PluginPackageManager.getAllPluginBaseAttribute();
        // Returns null when there are no plugins; the settings fetch then sends an empty array.
        if (baseAttribute != null && !baseAttribute.isEmpty()) {
            JSONArray pluginInfos = new JSONArray();
            for (BaseAttribute item : baseAttribute) {
                // Null entries are skipped. putOpt leaves out null values, so an entry with a null
                // package name carries only its versioncode.
                if (item != null) {
                    try {
                        JSONObject object = new JSONObject();
                        object.putOpt("packagename", item.mPackageName);
                        object.putOpt("versioncode", item.mVersionCode);
                        pluginInfos.put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return pluginInfos;
        }
        return null;
    }

    /**
     * 获取本地补丁信息
     */
    public JSONArray getPatchInfos() {
        // May return whatever TTPatchManager gives, including null, which the settings fetch
        // replaces with an empty array.
        return TTPatchManager.getInstance(mContext).getLocalPatchInfo();
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            // Errors are dropped; the next getTTModuleSettings call after the interval is the only
            // retry.
            case MODULE_SETTINGS_ERROR:
                break;
            case MODULE_SETTINGS_SUCCESSS:
                if (msg.obj instanceof ModuleData) {
                    mModuleData = (ModuleData) msg.obj;
                    handleSettings(mModuleData);
                }
                break;
            default:
                break;
        }
    }

    private void handleSettings(ModuleData data) {
        if (mHotFixOpen && data != null && data.patchInfos != null) {
            if (sPatchHook != null) {
                sPatchHook.remotePatchInfos(data.patchInfos);
            }
        }

        // The plugin switch is checked again here, so turning it off after a fetch also stops
        // acting on that fetch's plugin entries.
        if (mPluginOpen && data != null && data.pluginInfos != null && data.pluginInfos.length() > 0) {
            for (int i = 0; i < data.pluginInfos.length(); i++) {
                // Each entry has its own try, so one malformed entry does not stop the rest.
                try {
                    final JSONObject info = data.pluginInfos.getJSONObject(i);
                    if (info != null) {
                        // Missing keys fall back to "" for strings, 0 for versioncode and false
                        // for offline, while wifionly defaults to true, so an entry without it
                        // downloads on Wi-Fi only.
                        final String packageName = info.optString("packagename");
                        int versionCode = info.optInt("versioncode");
                        String url = info.optString("url");
                        String md5 = info.optString("md5");
                        boolean offline = info.optBoolean("offline");
                        boolean wifiOnly = info.optBoolean("wifionly", true);
                        // Offline plugins are deleted on a separate thread, because deletePlugin
                        // does file work and this method runs on the main thread.
                        if (offline) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MiraUtils.deletePlugin(packageName);
                                }
                            }).start();
                        } else {
                            PluginDownloadManager.getInstance(PluginApplication.getAppContext())
                                    .download(url, packageName, versionCode, md5, wifiOnly);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
