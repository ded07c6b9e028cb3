/* Stand-in for the Flutter engine (not the engine): FlutterPluginRegistry of one engine. It hands
 * out a Registrar per plugin key, keeps published values, and dispatches activity results,
 * permission results, new intents, user-leave hints and view destruction to the plugins that
 * asked for them. */
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c_2 implements PluginRegistry, PluginRegistry.RequestPermissionsResultListener,
        PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener,
        PluginRegistry.UserLeaveHintListener, PluginRegistry.ViewDestroyListener {

    private final io.flutter.view.c_2 nativeView;
    private final Context appContext;
    private Activity activity;
    private FlutterView flutterView;
    private final Map<String, Object> pluginMap = new LinkedHashMap<>();
    private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<NewIntentListener> newIntentListeners = new ArrayList<>();
    private final List<UserLeaveHintListener> userLeaveHintListeners = new ArrayList<>();
    private final List<ViewDestroyListener> viewDestroyListeners = new ArrayList<>();

    public c_2(io.flutter.view.c_2 nativeView, Context context) {
        this.nativeView = nativeView;
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * This stub only stores the view and the activity, while Flutter's plugin registry also
     * attaches its platform views controller to them here.
     */
    public void attach(FlutterView view, Activity activity) {
        this.flutterView = view;
        this.activity = activity;
    }

    /**
     * This stub only clears the view and the activity, while Flutter's plugin registry also
     * detaches its platform views controller here.
     */
    public void detach() {
        flutterView = null;
        activity = null;
    }

    /**
     * This stub only detaches, while Flutter's plugin registry releases its platform views
     * controller here.
     */
    public void destroy() {
        detach();
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean hasPlugin(String key) {
        return pluginMap.containsKey(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T valuePublishedByPlugin(String pluginKey) {
        return (T) pluginMap.get(pluginKey);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (pluginMap.containsKey(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        pluginMap.put(pluginKey, null);
        return new RegistrarImpl(pluginKey);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        for (NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            if (listener.onNewIntent(intent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUserLeaveHint() {
        for (UserLeaveHintListener listener : new ArrayList<>(userLeaveHintListeners)) {
            listener.onUserLeaveHint();
        }
    }

    /** True when a plugin keeps the engine alive past its view. */
    @Override
    public boolean onViewDestroy(io.flutter.view.c_2 view) {
        boolean handled = false;
        for (ViewDestroyListener listener : new ArrayList<>(viewDestroyListeners)) {
            if (listener.onViewDestroy(view)) {
                handled = true;
            }
        }
        return handled;
    }

    private final class RegistrarImpl implements Registrar {
        private final String pluginKey;

        RegistrarImpl(String pluginKey) {
            this.pluginKey = pluginKey;
        }

        @Override
        public Activity activity() {
            return activity;
        }

        @Override
        public Context context() {
            return appContext;
        }

        @Override
        public Context activeContext() {
            return activity != null ? activity : appContext;
        }

        @Override
        public BinaryMessenger messenger() {
            return nativeView;
        }

        @Override
        public io.flutter.view.h textures() {
            return flutterView;
        }

        @Override
        public FlutterView view() {
            return flutterView;
        }

        @Override
        public View h() {
            return flutterView;
        }

        @Override
        public Registrar publish(Object value) {
            pluginMap.put(pluginKey, value);
            return this;
        }

        @Override
        public Registrar addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
            return this;
        }

        @Override
        public Registrar addViewDestroyListener(ViewDestroyListener listener) {
            viewDestroyListeners.add(listener);
            return this;
        }

        @Override
        public String lookupKeyForAsset(String asset) {
            return FlutterMain.getLookupKeyForAsset(asset);
        }

        @Override
        public String lookupKeyForAsset(String asset, String packageName) {
            return FlutterMain.getLookupKeyForAsset(asset, packageName);
        }

        @Override
        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
            return this;
        }

        @Override
        public Registrar addNewIntentListener(NewIntentListener listener) {
            newIntentListeners.add(listener);
            return this;
        }

        @Override
        public Registrar addUserLeaveHintListener(UserLeaveHintListener listener) {
            userLeaveHintListeners.add(listener);
            return this;
        }
    }
}
