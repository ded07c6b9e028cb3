/* Stand-in for the Flutter engine (not the engine): FlutterEnginePluginRegistry (short name
 * engine.c) of one v2 engine. It keeps the engine's v2 plugins, tells the FlutterPlugins when they
 * join and leave, and is the engine's ActivityControlSurface: it attaches an activity (field
 * "activity", read reflectively by the app) and its lifecycle to the ActivityAware plugins, and
 * dispatches activity results, permission results, new intents and user-leave hints to the
 * listeners plugins registered. */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.a.b_2;
import io.flutter.embedding.engine.plugins.a.c_2;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c implements PluginRegistry, b_2 {
    private final Map<Class<? extends io.flutter.embedding.engine.plugins.a_2>, io.flutter.embedding.engine.plugins.a_2> plugins =
            new LinkedHashMap<>();
    private final io.flutter.embedding.engine.plugins.a_2.b_2 pluginBinding;
    private Activity activity;
    private Lifecycle lifecycle;
    private c_2 activityBinding;
    private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener> permissionListeners =
            new ArrayList<>();
    private final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    private final List<io.flutter.plugin.common.PluginRegistry.UserLeaveHintListener> userLeaveHintListeners =
            new ArrayList<>();

    public c(Context appContext, a_2 engine) {
        this.pluginBinding = new io.flutter.embedding.engine.plugins.a_2.b_2(appContext, engine);
    }

    // ---- plugins ----

    @Override
    public void add(io.flutter.embedding.engine.plugins.a_2 plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof io.flutter.embedding.engine.plugins.a.a_2 && activityBinding != null) {
            ((io.flutter.embedding.engine.plugins.a.a_2) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public boolean has(Class<? extends io.flutter.embedding.engine.plugins.a_2> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public io.flutter.embedding.engine.plugins.a_2 get(Class<? extends io.flutter.embedding.engine.plugins.a_2> pluginClass) {
        return plugins.get(pluginClass);
    }

    @Override
    public void remove(Class<? extends io.flutter.embedding.engine.plugins.a_2> pluginClass) {
        io.flutter.embedding.engine.plugins.a_2 plugin = plugins.remove(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof io.flutter.embedding.engine.plugins.a.a_2 && activityBinding != null) {
            ((io.flutter.embedding.engine.plugins.a.a_2) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
    }

    /** The engine is going away: detaches the activity, then every plugin. */
    public void destroy() {
        d();
        for (Class<? extends io.flutter.embedding.engine.plugins.a_2> key : new ArrayList<>(plugins.keySet())) {
            remove(key);
        }
    }

    // ---- activity control surface ----

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void a(Activity newActivity, Lifecycle newLifecycle) {
        if (activity != null) {
            c();
        }
        activity = newActivity;
        lifecycle = newLifecycle;
        final Activity boundActivity = newActivity;
        final HiddenLifecycleReference lifecycleReference = new HiddenLifecycleReference(newLifecycle);
        activityBinding = new c_2() {
            @Override
            public Activity getActivity() {
                return boundActivity;
            }

            @Override
            public Object getLifecycle() {
                return lifecycleReference;
            }
        };
        for (io.flutter.embedding.engine.plugins.a_2 plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof io.flutter.embedding.engine.plugins.a.a_2) {
                ((io.flutter.embedding.engine.plugins.a.a_2) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    @Override
    public void c() {
        if (activity == null) {
            return;
        }
        for (io.flutter.embedding.engine.plugins.a_2 plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof io.flutter.embedding.engine.plugins.a.a_2) {
                ((io.flutter.embedding.engine.plugins.a.a_2) plugin).onDetachedFromActivityForConfigChanges();
            }
        }
        clearActivity();
    }

    @Override
    public void d() {
        if (activity == null) {
            return;
        }
        for (io.flutter.embedding.engine.plugins.a_2 plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof io.flutter.embedding.engine.plugins.a.a_2) {
                ((io.flutter.embedding.engine.plugins.a.a_2) plugin).onDetachedFromActivity();
            }
        }
        clearActivity();
    }

    private void clearActivity() {
        activity = null;
        lifecycle = null;
        activityBinding = null;
    }

    /** Instance state is kept by the plugins themselves; nothing of the engine's own. */
    @Override
    public void a(Bundle bundle) {
    }

    @Override
    public void b(Bundle bundle) {
    }

    // ---- listeners registered by (shim) plugins ----

    public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public void addRequestPermissionsResultListener(
            io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void addOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public void addOnUserLeaveHintListener(io.flutter.plugin.common.PluginRegistry.UserLeaveHintListener listener) {
        userLeaveHintListeners.add(listener);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener
                : new ArrayList<>(permissionListeners)) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (io.flutter.plugin.common.PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }

    @Override
    public void onUserLeaveHint() {
        for (io.flutter.plugin.common.PluginRegistry.UserLeaveHintListener listener
                : new ArrayList<>(userLeaveHintListeners)) {
            listener.onUserLeaveHint();
        }
    }
}
