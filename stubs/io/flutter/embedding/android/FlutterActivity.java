/* Stand-in for the Flutter engine (not the engine): the v2 FlutterActivity. On create it takes the
 * engine the subclass provides (or makes its own), attaches it to this activity when asked to,
 * shows a FlutterView (a plain FrameLayout; under the splash screen, if any, until the first
 * frame), runs Dart on start when the engine is not running yet, tells the engine's lifecycle
 * channel the activity's state, and passes activity results, permission results, new intents and
 * user-leave hints to the engine's plugins. It is an arch LifecycleOwner (a LifecycleRegistry). Back
 * goes to the Dart side as "popRoute"; the stand-in Dart app has no routes, so the activity then
 * finishes. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.a_2;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private a_2 flutterEngine;
    private boolean engineFromHost;
    private FlutterView flutterView;
    private io.flutter.plugin.platform.b_2 platformPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        setupFlutterEngine();
        if (shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().a(this, getLifecycle());
        }
        platformPlugin = new io.flutter.plugin.platform.b_2(this, flutterEngine.getPlatformChannel());
        configureFlutterEngine(flutterEngine);
        setContentView(createFlutterView(savedInstanceState));
    }

    private void setupFlutterEngine() {
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine != null) {
            engineFromHost = true;
            return;
        }
        engineFromHost = false;
        flutterEngine = new a_2(this, io.flutter.embedding.engine.b.a_2.getInstance(), new FlutterJNI());
    }

    private View createFlutterView(Bundle savedInstanceState) {
        flutterView = new FlutterView(this, getRenderMode(), getTransparencyMode());
        flutterView.attachToFlutterEngine(flutterEngine);
        final i splashScreen = provideSplashScreen();
        if (splashScreen == null) {
            return flutterView;
        }
        final FrameLayout splashHost = new FrameLayout(this);
        splashHost.addView(flutterView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View splashView = splashScreen.createSplashView(this, savedInstanceState);
        splashHost.addView(splashView);
        flutterView.addOnFirstFrameRenderedListener(new FlutterUiDisplayListener() {
            @Override
            public void onFlutterUiDisplayed() {
                final FlutterUiDisplayListener self = this;
                flutterView.post(new Runnable() {
                    @Override
                    public void run() {
                        flutterView.removeOnFirstFrameRenderedListener(self);
                    }
                });
                splashScreen.transitionToFlutter(new Runnable() {
                    @Override
                    public void run() {
                        splashHost.removeView(splashView);
                    }
                });
            }

            @Override
            public void onFlutterUiNoLongerDisplayed() {
            }
        });
        return splashHost;
    }

    /** The engine this activity shows; null lets the activity make its own. */
    public a_2 provideFlutterEngine(Context context) {
        return null;
    }

    /** Hook to add plugins to the engine before it is shown. */
    public void configureFlutterEngine(a_2 flutterEngine) {
    }

    public i provideSplashScreen() {
        return null;
    }

    /** Whether the engine goes with this activity (by default, when the activity made it). */
    public boolean shouldDestroyEngineWithHost() {
        return !engineFromHost;
    }

    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    public FlutterView.b_2 getRenderMode() {
        return FlutterView.b_2.surface;
    }

    public FlutterView.c_2 getTransparencyMode() {
        return FlutterView.c_2.opaque;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    /** The "route" extra, else "/". */
    public String getInitialRoute() {
        String route = getIntent() == null ? null : getIntent().getStringExtra("route");
        return route == null ? "/" : route;
    }

    public a_2 getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        if (!flutterEngine.getDartExecutor().c()) {
            flutterEngine.getNavigationChannel().setInitialRoute(getInitialRoute());
            flutterEngine.getDartExecutor().a(new io.flutter.embedding.engine.a.a_2.a_3(
                    io.flutter.embedding.engine.b.a_2.getInstance().findAppBundlePath(),
                    getDartEntrypointFunctionName()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        flutterEngine.getLifecycleChannel().b();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        flutterEngine.getLifecycleChannel().a();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flutterEngine.getLifecycleChannel().c();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
        if (platformPlugin != null) {
            platformPlugin.a();
            platformPlugin = null;
        }
        if (shouldAttachEngineToActivity()) {
            if (isChangingConfigurations()) {
                flutterEngine.getActivityControlSurface().c();
            } else {
                flutterEngine.getActivityControlSurface().d();
            }
        }
        if (shouldDestroyEngineWithHost()) {
            flutterEngine.a();
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().a(outState);
        }
    }

    @Override
    public void onBackPressed() {
        flutterEngine.getNavigationChannel().popRoute();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.getActivityControlSurface().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserLeaveHint() {
        flutterEngine.getActivityControlSurface().onUserLeaveHint();
    }
}
