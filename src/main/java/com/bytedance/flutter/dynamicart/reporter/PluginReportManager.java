/*
 * Builds JSON monitoring events for plugin download and install steps and sends them through the
 * adapter's external reporter under one tag. The notify methods fill unused arguments with -1 and
 * call reportEvent. reportEvent adds optional fields according to which StatusCodes range the
 * status falls in. reportInstalledPlugin sends the installed plugin list and records the time, and
 * later install-success events carry that time.
 */
package com.bytedance.flutter.dynamicart.reporter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.manage.KernelApp;
import com.bytedance.flutter.dynamicart.util.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginReportManager {

    private static final String PLUGIN_MONITOR_TAG = "flutter_plugin_monitor";

    private static final String LAST_REPORT_INSTALLED_PLUGIN_LIST_TIME = "last_report_list_time";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile PluginReportManager INSTANCE = null;

    /**
     * 最后一次上报安装成功列表的时间
     */
    private long mLastReportInstalledPluginListTimestamp = 0;

    private PluginReportManager() {
    }

    public static PluginReportManager getInstance() {
        if (null == INSTANCE) {
            synchronized (PluginReportManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new PluginReportManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获得最后一次上报已安装插件列表的时间
     */
    long getLastReportInstalledPluginListTimestamp() {
        return mLastReportInstalledPluginListTimestamp;
    }

    public void notifyPluginEvent(int status,
                                  @NonNull String name,
                                  int version,
                                  long timestamp) {
        // Duration and net type are passed as -1. A download-range status sent here therefore
        // reports net_type as -1.
        reportEvent(status, name, version, -1, -1, null, timestamp);
    }

    public void notifyPluginSuccessEvent(int status,
                                         @NonNull String name,
                                         int version,
                                         long duration,
                                         long timestamp) {
        // Duration is emitted only if status is exactly DOWNLOAD_SUCCESS or INSTALL_SUCCESS, and
        // is dropped otherwise.
        reportEvent(status, name, version, duration, -1, null, timestamp);
    }

    public void notifyPluginErrorEvent(int status,
                                       @NonNull String name,
                                       int version,
                                       @Nullable Throwable throwable, long timestamp) {
        // The throwable becomes a stack string only for statuses in a failure range.
        reportEvent(status, name, version, -1, -1, throwable, timestamp);
    }

    /**
     * 发送上报事件
     */
    public void reportEvent(int status,
                            @NonNull String name,
                            int version,
                            long duration,
                            int netType,
                            @Nullable Throwable throwable, long timestamp) {
        // Fields that fail to be added are logged, and the event is still sent with whatever was
        // added before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("timestamp", timestamp);
            jsonObject.putOpt("plugin_name", name);
            jsonObject.putOpt("version_code", version);
            jsonObject.putOpt("status", status);
            //下载或者安装成功的上报 duration 字段
            if (status == StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS ||
                    status == StatusCodes.InstallStatusCode.INSTALL_SUCCESS) {
                // Exact equality is used, so another code in a success range, such as 11001, gets
                // no duration.
                jsonObject.putOpt("duration", duration);
                //安装成功的上报上次上报的插件列表时间
                if (status == StatusCodes.InstallStatusCode.INSTALL_SUCCESS) {
                    // This reads the same singleton. The value is 0 if reportInstalledPlugin has
                    // not run in this process, because it is not persisted.
                    jsonObject.put(LAST_REPORT_INSTALLED_PLUGIN_LIST_TIME, getInstance().getLastReportInstalledPluginListTimestamp());
                }
            }

            //下载成功或失败上报网络类型
            if (status >= StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS && status < StatusCodes.DownloadStatusCode.DOWNLOAD_ERROR_END) {
                jsonObject.putOpt("net_type", netType);
            }
            //失败的上报上报异常堆栈
            if ((status >= StatusCodes.DownloadStatusCode.DOWNLOAD_UNKNOWN_ERROR && status < StatusCodes.DownloadStatusCode.DOWNLOAD_ERROR_END) ||
                    (status >= StatusCodes.InstallStatusCode.INSTALL_UNKNOWN_ERROR && status < StatusCodes.InstallStatusCode.INSTALL_ERROR_END)) {
                jsonObject.putOpt("throwable", AndroidUtils.getThrowableStack(throwable));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is sent even if building the JSON partly failed.
        Dynamicart.getAdapter().getExternalReporter().monitorCommonLog(PLUGIN_MONITOR_TAG, jsonObject);
    }

    /**
     * 上报插件列表
     */
    public void reportInstalledPlugin() {
        JSONArray jsonArray = new JSONArray();
        // Each installed plugin adds one entry with its name and version code.
        for (KernelApp kernelApp : Dynamicart.getInstalledKernelApps()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("plugin_name", kernelApp.getPluginName());
                jsonObject.putOpt("version_code", kernelApp.getPluginVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }

        long timestamp = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("timestamp", timestamp);
            jsonObject.putOpt("plugins", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The time is recorded after the payload is built, so it matches the timestamp sent in
        // this report.
        mLastReportInstalledPluginListTimestamp = timestamp;
        Dynamicart.getAdapter().getExternalReporter().monitorCommonLog(PLUGIN_MONITOR_TAG, jsonObject);
    }
}
