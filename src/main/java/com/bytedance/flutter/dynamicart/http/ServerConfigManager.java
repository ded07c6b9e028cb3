/*
 * Polls a plugin configuration endpoint and starts plugin downloads from its reply. init stores
 * the application and registers a listener, so autoDownload runs once right away and again on each
 * return to the foreground. autoDownload queues a QueryServerTask on the adapter's executor, and
 * the task POSTs the installed plugins' ids and versions. On a success reply, handlePlugins parses
 * the "flutter" array, uninstalls offline entries and drops those outside the host version range.
 * It hands every remaining entry that is not already installed or pending install to the download
 * manager. autoDownload does nothing until init has run.
 */
package com.bytedance.flutter.dynamicart.http;

import android.app.Application;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.download.DynamicartDownloadManager;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;
import com.bytedance.flutter.dynamicart.manage.KernelApp;
import com.bytedance.flutter.dynamicart.manage.KernelAppManager;
import com.bytedance.flutter.dynamicart.state.ApplicationStateListener;
import com.bytedance.flutter.dynamicart.state.ApplicationStateManager;
import com.bytedance.flutter.dynamicart.util.NetworkUtils;
import com.bytedance.flutter.dynamicart.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责和服务端请求，处理重试机制和发起下载
 */
public class ServerConfigManager {

    private static final String LOG_TAG = "morpheus-" + ServerConfigManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ServerConfigManager INSTANCE;

    private Application mApplication;

    private ServerConfigManager() {
    }

    public static ServerConfigManager getInstance() {
        if (INSTANCE == null) {
            synchronized (ServerConfigManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ServerConfigManager();
                }
            }
        }
        return INSTANCE;
    }

    public void init() {
        // Set before the listener and the first check, because autoDownload treats a null
        // mApplication as not yet initialized.
        mApplication = Dynamicart.getAdapter().getApplication();
        ApplicationStateManager.getInstance().addAppStateListener(new ApplicationStateListener() {
            @Override
            public void startFirstActivity() {

            }

            @Override
            public void intoFront() {
                autoDownload();
            }

            @Override
            public void intoBackground() {

            }
        });

        // check once anyway
        autoDownload();
    }

    public void autoDownload() {
        if (mApplication == null) {
            return;
        }
        // Each call starts a new task. The static timestamp in QueryServerTask decides whether the
        // task actually queries the server.
        new QueryServerTask().executeOnExecutor(Dynamicart.getAdapter().getExecutor());
    }

    private void handlePlugins(@NonNull JSONArray jsonArray) {
        if (jsonArray.length() <= 0) {
            return;
        }
        List<PluginDownloadBean> realDownloadList = getDownloadPluginList(jsonArray);
        downloadPlugins(realDownloadList);
    }

    private void downloadPlugins(@NonNull List<PluginDownloadBean> pluginBeanList) {
        for (PluginDownloadBean pluginBean : pluginBeanList) {
            try {
                // A failure for one bean is caught here, so the rest of the list is still
                // attempted.
                if (isInterceptPluginDownload(pluginBean)) {
                    continue;
                }
                downloadPlugin(pluginBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true:拦截下载
     */
    private boolean isInterceptPluginDownload(@NonNull PluginDownloadBean pluginDownloadBean) {
        boolean isInstalled = false;
        // Installed state is matched by plugin name and exact version code. A different installed
        // version does not block the download.
        KernelApp kernelApp = KernelAppManager.getInstance().getKernelApp(pluginDownloadBean.mPluginName);
        if (null != kernelApp && kernelApp.getPluginVersion() == pluginDownloadBean.mVersionCode) {
            isInstalled = true;
            DynamicartLogger.testLog("下发的配置已被安装过，不再下载：" + pluginDownloadBean.toString());
        }

        // a file already in the download dir is only logged, it does not block the download
        File pluginApk = new File(PathUtils.getDownloadDirPath(),
                PathUtils.getPackageFileName(pluginDownloadBean.mPluginName, pluginDownloadBean.mVersionCode));
        if (pluginApk.exists() && !TextUtils.isEmpty(pluginDownloadBean.mMd5) &&
                pluginDownloadBean.mMd5.equals(DigestUtils.md5Hex(pluginApk))) {
            DynamicartLogger.testLog("下发的配置已被下载，不再下载：" + pluginDownloadBean.toString());
        }

        boolean isPending = false;
        File pendingInstall = new File(PathUtils.getPendingInstallDirPath(),
                PathUtils.getPackageFileName(pluginDownloadBean.mPluginName, pluginDownloadBean.mVersionCode));
        // A pending-install file blocks the download only when the configured md5 is non-empty and
        // equals the file's md5 hex. With an empty md5 the file is ignored and the download
        // proceeds.
        if (pendingInstall.exists() && !TextUtils.isEmpty(pluginDownloadBean.mMd5) &&
                pluginDownloadBean.mMd5.equals(DigestUtils.md5Hex(pendingInstall))) {
            isPending = true;
            DynamicartLogger.testLog("下发的配置已被下载，不再下载：" + pluginDownloadBean.toString());
        }
        return isInstalled || isPending;
    }

    private List<PluginDownloadBean> getDownloadPluginList(@NonNull JSONArray jsonArray) {
        List<PluginDownloadBean> realDownloadList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                PluginDownloadBean pluginBean = PluginDownloadInfoHelper.pluginDownloadJson2Bean(jsonObject);
                // Offline entries are uninstalled for that name and version and are never added to
                // the download list.
                if (pluginBean.isOffline) {
                    KernelAppManager.getInstance().uninstallKernelApp(pluginBean.mPluginName, pluginBean.mVersionCode);
                } else {
                    int currentVersionCode = Dynamicart.getAdapter().getUpdateVersionCode();
                    // Both bounds are inclusive. With host version code 700, an entry with min 600
                    // and max 700 is kept. With max 699 it is rejected, logged and reported to the
                    // error notifier.
                    if (currentVersionCode < pluginBean.mMinAppVersion || currentVersionCode > pluginBean.mMaxAppVersion) {
                        DynamicartLogger.testLog("下发的配置不满足宿主版本号：" + pluginBean.toString());
                        Dynamicart.getAdapter().getErrorInfoNotifier().onErrorInfo("下发的配置不满足宿主版本号：" + pluginBean.mPluginName + "|" + pluginBean.mVersionCode);
                        continue;
                    }
                    realDownloadList.add(pluginBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return realDownloadList;
    }

    private void downloadPlugin(@NonNull PluginDownloadBean pluginBean) {
        DynamicartDownloadManager.getInstance().downloadWithDownloader(pluginBean);
    }

    /**
     * Fixed configuration endpoint used for every query.
     */
    private static String getUrl() {
        return "https://plugin-config.example/api/plugin/config/v4/";
    }

    private static class QueryServerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Time of the last successful query, shared by all tasks. It stays 0 until the first
         * success, so the first run always passes the throttle.
         */
        private static long sLastGetSettingsTime;

        @Override
        protected Void doInBackground(Void... voids) {
            // Skips the query if a successful one finished less than 300000 ms (five minutes) ago.
            // Failed queries do not update the timestamp, so the next foreground event retries at
            // once.
            if (System.currentTimeMillis() - sLastGetSettingsTime < 5 * 60 * 1000L) {
                return null;
            }
            DynamicartLogger.d(LOG_TAG, "autoDownload" + " start");

            if (!NetworkUtils.isNetworkOn(Dynamicart.getContext())) {
                return null;
            }

            // At most two attempts are made. An empty reply, a reply whose message is not success,
            // or an exception leads to the second attempt; the loop ends early only after a
            // success.
            for (int i = 0; i < 2; ++i) {
                try {
                    // The response is capped at 32 * 1024 * 1024 = 33554432 bytes. The body is
                    // rebuilt on each attempt from the currently installed plugins.
                    String responseStr = Dynamicart.getAdapter().getHttpClient().executePost(32 * 1024 * 1024, getUrl(),
                            generateBody(), "application/json; charset=utf-8");
                    if (!TextUtils.isEmpty(responseStr)) {
                        JSONObject ssResponse = new JSONObject(responseStr);
                        // getString throws if message is missing, and the catch below counts that
                        // as a failed attempt.
                        String message = ssResponse.getString("message");
                        if (message.equals("success")) {
                            DynamicartLogger.testLog("SaveuResponse：" + responseStr);
                            JSONObject data = ssResponse.getJSONObject("data");
                            // A success reply without a flutter array still counts as a success
                            // and sets the timestamp.
                            JSONArray plugins = data.optJSONArray("flutter");
                            if (null != plugins) {
                                ServerConfigManager.getInstance().handlePlugins(plugins);
                            }
                            sLastGetSettingsTime = System.currentTimeMillis();
                            break;
                        } else {
                            DynamicartLogger.e("Dynamicart", "Request plugin config failed!!!");
                        }
                    }
                } catch (Exception e) {
                    DynamicartLogger.e("Dynamicart", "Request plugin config failed!!!", e);
                }
            }

            return null;
        }

        /**
         * Builds {"flutter":{"type":"all","package":[{"id":...,"version":[code]}]}} with one
         * package per installed plugin, each version wrapped in a one-element array. With no
         * installed plugins the package array is empty.
         */
        byte[] generateBody() {
            JSONObject body = new JSONObject();
            JSONObject flutterJson = new JSONObject();
            try {
                flutterJson.put("type", "all");
                JSONArray packages = new JSONArray();
                List<KernelApp> kernelApps = KernelAppManager.getInstance().getInstalledKernelApps();
                for (KernelApp kernelApp : kernelApps) {
                    JSONObject packageJson = new JSONObject();
                    packageJson.put("id", kernelApp.getPluginId());
                    JSONArray versionArray = new JSONArray();
                    versionArray.put(kernelApp.getPluginVersion());
                    packageJson.put("version", versionArray);
                    packages.put(packageJson);
                }
                flutterJson.put("package", packages);
                body.put("flutter", flutterJson);
                // getBytes uses the platform default charset, which on Android is UTF-8 and
                // matches the declared content type.
                return body.toString().getBytes();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On a JSON error an empty body is still sent, rather than the request being skipped.
            return new byte[0];
        }
    }
}
