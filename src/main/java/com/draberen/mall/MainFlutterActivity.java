/*
 * Hosts the app's Flutter UI and ties native plugins, analytics logging and deep links to the
 * Flutter activity lifecycle. On creation it may point the engine at a dynamically delivered
 * kernel package. It then registers the generated plugins and three app plugins, and forwards any
 * link in the launch intent to the page redirect plugin; onNewIntent sends later links down the
 * same path. Pause, destroy and permission results are relayed to plugin singletons or the
 * permissions manager, and several lifecycle methods are bracketed by trace calls.
 */
package com.draberen.mall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.bytedance.apm.agent.v2.instrumentation.ActivityAgent;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.util.EventsSender;
import com.bytedance.common.utility.Logger;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager;
import com.draberen.mall.common.plugins.FlutterPageRedirectPlugin;
import com.draberen.mall.common.plugins.NativeApiPlugin;
import com.draberen.mall.common.plugins.NativeLoginPlugin;
import com.draberen.mall.common.tools.Utils;
import com.ss.android.common.app.permission.PermissionsManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainFlutterActivity extends FlutterActivity {

  public static final String TAG = "SmartisanMall";
  public static final String ET_HOST = "https://data.analytics.example/et_api/logview/android_sdk_verify/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onCreate", true);
    // Looks up the kernel path of the dynamically delivered package by its package name; an empty
    // result leaves the intent untouched.
    String packageDillPath = Dynamicart.getKernelAppPath("com.draberen.mall.dynamic");
    if (!TextUtils.isEmpty(packageDillPath)) {
      // The extra goes on the intent before super.onCreate, so it is already present when the
      // superclass sets up the Flutter view.
      getIntent().putExtra("package_dill_path", packageDillPath);
    }
    super.onCreate(savedInstanceState);
    android.util.Log.d(TAG, "MainFlutterActivity onCreate");
    GeneratedPluginRegistrant.registerWith(this);

    // The app plugins are registered before interceptIntent because the redirect plugin is the one
    // that receives the link.
    registerNativePlugin();
    interceptIntent(getIntent());
    // leave fullscreen once the first layout pass is done
    getFlutterView().getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Removing the listener first makes it fire once; otherwise the flag would be cleared
            // again on every layout pass.
            getFlutterView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }
        });

    initApplog();

    Log.d("DynamicInitTask", "DynamicartState state:" + DynamicartStateManager.getInstance().getState("com.draberen.mall.dynamic"));
    // Closes the trace opened at the top of onCreate; onStart and onResume use the same true/false
    // bracketing around their super calls.
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onCreate", false);
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    android.util.Log.d(TAG, "MainFlutterActivity onPostCreate");
  }

  @Override
  protected void onResume() {
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onResume", true);
    super.onResume();
    AppLog.onResume(this);
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onResume", false);
  }

  /* 埋点 */
  private void initApplog() {
    // The events sender is pointed at ET_HOST for verification before sending is switched on.
    EventsSender.inst().setEtVerifyUrl(ET_HOST);
    AppLog.setEventSenderEnable(true);
    Utils.INSTANCE.updateAppLogCustomHeader(1);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A link that arrives while the activity already exists is routed the same way as the one seen
    // at creation.
    interceptIntent(intent);
  }

  private void registerNativePlugin() {
    NativeLoginPlugin.Companion.getInstance().registerWith(this.registrarFor("com.draberen.mall.common.plugins.ThirdLoginApiPlugin"));
    NativeApiPlugin.Companion.getInstance().registerWith(this.registrarFor("com.draberen.mall.common.plugins.NativeApiPlugin"));
    FlutterPageRedirectPlugin.getInstance().registerWith(this.registrarFor("com.draberen.mall.common.plugins.FlutterPageRedirectPlugin"));
  }

  private void interceptIntent(Intent intent) {
    // A missing intent, or one without data, is only logged, and nothing is pushed.
    if (intent == null || intent.getData() == null) {
      Logger.d("params error:" + intent);
      return;
    }
    Uri uri = intent.getData();
    if (uri == null) {
      return;
    }
    // Only links with the app's own scheme are forwarded. The whole query string, e.g. "a=1&b=2",
    // goes to handlePush unparsed, and an empty query is passed as null rather than "".
    if (TextUtils.equals(uri.getScheme(), "smartisan-store")) {
      String params = uri.getQuery();
      if (TextUtils.isEmpty(params)) {
        FlutterPageRedirectPlugin.getInstance().handlePush(null);
      } else {
        FlutterPageRedirectPlugin.getInstance().handlePush(params);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The plugins are singletons, so pause and destroy are forwarded to them explicitly.
    FlutterPageRedirectPlugin.getInstance().onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    NativeLoginPlugin.Companion.getInstance().onDestroy();
    FlutterPageRedirectPlugin.getInstance().onDestory();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    Log.d("InstallStrategy","InstallStrategy onRequestPermissionsResult requestCode:"+requestCode);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 129 goes to the login plugin. Any other code reaches PermissionsManager only when bits
    // 8–15 are zero: 0x0042 (66) qualifies, but 0x0142 (322) gives (322 >> 8) & 0xFF = 1 and is
    // ignored.
    if (requestCode == 129) {
      NativeLoginPlugin.Companion.getInstance().onRequestPermissionsResult(permissions, grantResults);
    } else if (((requestCode >> 8) & 0xFF) == 0) {
      Log.d("InstallStrategy","InstallStrategy notifyPermissionsChange");
      PermissionsManager.getInstance().notifyPermissionsChange(this, permissions, grantResults);
    }
  }

  @Override
  public void onStart() {
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onStart", true);
    super.onStart();
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onStart", false);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    ActivityAgent.onTrace("com.draberen.mall.MainFlutterActivity", "onWindowFocusChanged", true);
    super.onWindowFocusChanged(hasFocus);
  }

}
