package com.bytedance.android.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.bytedance.android.update.utils.ApkInstaller;
import com.ss.android.agilelogger.ALog;

import io.flutter.plugin.a.j;
import io.flutter.plugin.a.k;
import io.flutter.plugin.a.m;

import java.io.File;

public class BDUpdatePlugin implements k.c_2, m.a_2 {

    public static final String TAG = "BDUpdatePlugin";
    /**
     * Shared by the whole process. config() returns null until init has been called.
     */
    private static BDUpdateConfig sConfig;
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
    public static void registerWith(m.c_2 registrar) {
        final k channel = new k(registrar.d(), "bd_update");
        BDUpdatePlugin plugin = new BDUpdatePlugin(registrar.a());
        channel.setMethodCallHandler(plugin);
        registrar.a(plugin);
    }

    @Override
    public void onMethodCall(j call, k.d_2 result) {
        if ("update".equals(call.a)) {
            update(call, result);
        } else if ("fetchUpdateInfo".equals(call.a)) {
            fetchUpdateInfo(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Always answers true. The download starts only after a fetchUpdateInfo whose check found an
     * update (flutterAppUpdater is set only by fetchUpdateInfo).
     */
    void update(j call, k.d_2 result) {
        if(flutterAppUpdater!=null){
            flutterAppUpdater.onUserDownload();
        }
        result.success(true);
    }

    void fetchUpdateInfo(j call, k.d_2 result) {
        // Each fetch replaces the previous FlutterAppUpdater, so update acts on the latest fetch
        // only. This method does not answer result; FlutterAppUpdater does once the check
        // responds.
        flutterAppUpdater = new FlutterAppUpdater(mActivity.getApplicationContext(), result);
        boolean isActive = (Boolean) call.a("isActive");
        AppUpdateHelper.checkAppUpdate(mActivity, isActive,flutterAppUpdater);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only RESULT_OK with request code 1123; every other result returns false.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1123) {
            // canRequestPackageInstalls exists from API 26 (O), hence the version check first. The
            // install starts only once that permission is granted.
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
