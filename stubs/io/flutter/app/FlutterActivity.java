/* Stand-in for the Flutter engine (not the engine): the v1 FlutterActivity. It shows a FlutterView
 * (a plain View), runs the bundle (the kernel file from the "package_dill_path" extra, when given),
 * hands out registrars, passes the lifecycle to the view, and dispatches activity results,
 * permission results, new intents and user-leave hints to the plugins. Back goes to the Dart side
 * as "popRoute"; the stand-in Dart app has no routes of its own, so the activity then finishes. */
package io.flutter.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;
import io.flutter.view.d_2;

public class FlutterActivity extends Activity implements FlutterView.b_2, PluginRegistry {
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterMain.startInitialization(getApplicationContext());
        FlutterMain.ensureInitializationComplete(getApplicationContext(), null);
        flutterView = createFlutterView();
        flutterView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(flutterView);
        Intent intent = getIntent();
        String dill = intent == null ? null : intent.getStringExtra("package_dill_path");
        if (dill != null) {
            flutterView.getFlutterNativeView().a(dill);
        }
        String route = intent == null ? null : intent.getStringExtra("route");
        if (route != null) {
            flutterView.setInitialRoute(route);
        }
        d_2 args = new d_2();
        args.a = FlutterMain.findAppBundlePath(getApplicationContext());
        args.b = "main";
        flutterView.runFromBundle(args);
    }

    /** The view this activity shows; subclasses may supply their own. */
    public FlutterView createFlutterView() {
        return new FlutterView(this);
    }

    @Override
    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public boolean hasPlugin(String key) {
        return flutterView.getPluginRegistry().hasPlugin(key);
    }

    @Override
    public <T> T valuePublishedByPlugin(String pluginKey) {
        return flutterView.getPluginRegistry().valuePublishedByPlugin(pluginKey);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return flutterView.getPluginRegistry().registrarFor(pluginKey);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flutterView.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        flutterView.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        flutterView.onPause();
    }

    @Override
    protected void onStop() {
        flutterView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (flutterView != null) {
            flutterView.getPluginRegistry().onViewDestroy(flutterView.getFlutterNativeView());
            flutterView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        flutterView.popRoute();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterView.getPluginRegistry().onNewIntent(intent);
    }

    @Override
    public void onUserLeaveHint() {
        flutterView.getPluginRegistry().onUserLeaveHint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!flutterView.getPluginRegistry().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterView.getPluginRegistry().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            flutterView.onMemoryPressure();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
