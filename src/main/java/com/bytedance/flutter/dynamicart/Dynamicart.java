package com.bytedance.flutter.dynamicart;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.flutter.dynamicart.http.ServerConfigManager;
import com.bytedance.flutter.dynamicart.manage.KernelApp;
import com.bytedance.flutter.dynamicart.manage.KernelAppManager;
import com.bytedance.flutter.dynamicart.state.ApplicationStateManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.bytedance.flutter.dynamicart.state.DynamicartStateListener;
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager;

import java.util.LinkedList;
import java.util.Map;

/**
 * Dynamicart public api class
 */

public class Dynamicart {

    private static Context sContext;
    private static DynamicartAdapter sAdapter;
    private static boolean inited = false;

    public static final String TAG = "Dynamicart";

    /**
     * Init Dynamicart, must call it at {@link Application#onCreate()}.
     *
     * @param adapter
     */
    public static synchronized void init(DynamicartAdapter adapter) {
        if (inited)
            return;

        sAdapter = adapter;
        sContext = adapter.getApplication();
        KernelAppManager.getInstance().init();
        ApplicationStateManager.getInstance().init(getAdapter().getApplication());
        ServerConfigManager.getInstance().init();
        inited = true;
    }

    /**
     * Retrieve the global application context.
     *
     * @return
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Retrieve the global {@link DynamicartAdapter}.
     *
     * @return
     */
    public static DynamicartAdapter getAdapter() {
        return sAdapter;
    }

    /**
     * Register a {@link DynamicartStateListener} to observe {@link DynamicartState} changes.
     * {@link DynamicartStateListener#onDynamicartStateChanged(DynamicartState)} is called back
     * when any {@link DynamicartState} update. You can invoke {@link DynamicartState#getPluginName()}
     * to decide notice which Dynamicart plugin is updated. UI update and Updating Kernel App is
     * suitable in {@link DynamicartStateListener#onDynamicartStateChanged(DynamicartState)}.
     * <p>
     * You can invoke {@link #queryState(String)} at any time, do remeber to
     * {@link #removeStateListener(DynamicartStateListener)} when it is not necessary.
     *
     * @param listener the callback listener object
     */
    public static void addStateListener(@NonNull DynamicartStateListener listener) {
        DynamicartStateManager.getInstance().addStateListener(listener);
    }

    /**
     * Remove the {@link DynamicartStateListener} that registered with {@link #addStateListener(DynamicartStateListener)}.
     * When the {@link Activity} is going to destroy, make sure removing the listener from
     * {@link DynamicartStateManager} to void memory leak. Except the memory leak problem,
     * the DynamicartStateListener will be called back unexpectedly which is a catastrophe!!!
     *
     * @param listener the callback listener object
     */
    public static void removeStateListener(@NonNull DynamicartStateListener listener) {
        DynamicartStateManager.getInstance().removeStateListener(listener);
    }

    /**
     * Query the {@link DynamicartState} by App name. Before invoke this method, make sure you have
     * invoke {@link #addStateListener(DynamicartStateListener)}.
     *
     * @param appName
     *
     * @return
     */
    @Nullable
    public static DynamicartState queryState(String appName) {
        return DynamicartStateManager.getInstance().getState(appName);
    }

    /**
     * Query all the {@link DynamicartState} created for Kernel Apps.
     *
     * @return
     */
    @Nullable
    public static Map<String, DynamicartState> queryAllStates() {
        return DynamicartStateManager.getInstance().getStateMap();
    }

    /**
     * Get Kernel App object by {@code appName}.
     *
     * @param appName
     *
     * @return
     */
    @Nullable
    public static KernelApp getKernelApp(String appName) {
        return KernelAppManager.getInstance().getKernelApp(appName);
    }

    /**
     * Get the latest Kernel App's directory path.
     *
     * @param appName
     *
     * @return
     */
    @Nullable
    public static String getKernelAppPath(String appName) {
        return KernelAppManager.getInstance().getKernelAppPath(appName);
    }

    /**
     * Get the Installed Kernel Apps.
     *
     * @return
     */
    @NonNull
    public static LinkedList<KernelApp> getInstalledKernelApps() {
        return KernelAppManager.getInstance().getInstalledKernelApps();
    }

    /**
     * Marks the plugin as released.
     * @param pluginName
     */
    public static void markPluginIsReleased(String pluginName) {
        KernelAppManager.getInstance().markPluginIsReleased(pluginName);
    }

    /**
     * Determine weather the kernel App is upgrading or not.
     *
     * @param appName
     *
     * @return
     */
    public static boolean isUpgradingKernelApp(String appName) {
        return KernelAppManager.getInstance().isUpgradingKernelApp(appName);
    }

    /**
     * 启动二维码测试插件
     *
     * @param url
     *
     * @return
     */
    public static boolean startQRCodeTest(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.startsWith("flutter://qrcodetest?")) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String downloadUrl = uri.getQueryParameter("download_url");
            String packageName = uri.getQueryParameter("package_name");
            Intent intent = new Intent("com.ss.android.dynamicart.homepage");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("qrcode_download_url", downloadUrl);
            intent.putExtra("qrcode_package_name", packageName);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
