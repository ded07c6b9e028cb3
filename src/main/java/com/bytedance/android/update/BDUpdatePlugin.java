/*
 * Exposes update checking to Flutter over the "bd_update" channel, and finishes the install after
 * an activity result. fetchUpdateInfo creates a FlutterAppUpdater holding the pending Result and
 * starts the check. A later "update" call reuses that same FlutterAppUpdater to begin the
 * download. The static config set by init is shared by every plugin instance.
 */
package com.bytedance.android.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.bytedance.android.update.utils.ApkInstaller;
import com.ss.android.agilelogger.ALog;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;

public class BDUpdatePlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    public static final String TAG = "BDUpdatePlugin";
    /**
     * Static, so the configuration set by init is seen by every instance; config() returns null
     * until init has been called.
     */
    private static BDUpdateConfig sConfig;
    /**
     * Replaced on each fetchUpdateInfo, so "update" always acts on the most recent check.
     */
    FlutterAppUpdater flutterAppUpdater;
    private Activity mActivity;

    public static void init(BDUpdateConfig config) {
        BDUpdatePlugin.sConfig = config;
    }

    public static BDUpdateConfig config() {
        return sConfig;
    }

    public BDUpdatePlugin(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "bd_update");
        // registrar.activity() is captured once and used for the application context, the update
        // check and the install.
        BDUpdatePlugin plugin = new BDUpdatePlugin(registrar.activity());
        channel.setMethodCallHandler(plugin);
        registrar.addActivityResultListener(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("update".equals(call.method)) {
            update(call, result);
        } else if ("fetchUpdateInfo".equals(call.method)) {
            fetchUpdateInfo(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Always answers true. The download starts only after a fetchUpdateInfo whose check found an
     * update (flutterAppUpdater is set only by fetchUpdateInfo).
     */
    void update(MethodCall call, MethodChannel.Result result) {
        if(flutterAppUpdater!=null){
            flutterAppUpdater.onUserDownload();
        }
        result.success(true);
    }

    void fetchUpdateInfo(MethodCall call, MethodChannel.Result result) {
        flutterAppUpdater = new FlutterAppUpdater(mActivity.getApplicationContext(), result);
        // The Dart side must send a boolean isActive; the cast unboxes it directly.
        boolean isActive = (Boolean) call.argument("isActive");
        // result is not answered here; FlutterAppUpdater answers it once the check has responded.
        AppUpdateHelper.checkAppUpdate(mActivity, isActive,flutterAppUpdater);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 1123 is handled. On Android O and later, the install
        // runs only if the app may now request package installs, and returning true marks the
        // result as consumed.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && mActivity.getPackageManager().canRequestPackageInstalls()) {
                ALog.d(TAG,"onActivityResult");
                ApkInstaller.installApp(mActivity, new File(AppUpdateHelper.getDefaultApkPath(mActivity)));
                return true;
            }
        }
        return false;
    }
}
