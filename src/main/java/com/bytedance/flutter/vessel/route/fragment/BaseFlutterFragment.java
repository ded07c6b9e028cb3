/*
 * Hosts a dynamic Flutter view inside a support Fragment. Arguments packed by applyArguments are
 * read back in onCreate, and onCreateView builds the view through the subclass's
 * createFlutterView, registers plugins and starts it. The fragment lifecycle callbacks are then
 * forwarded to that view, and onActivityCreated ties page and app lifecycle listeners to the
 * view's plugin registry. The forwarding methods assume onCreateView has already produced
 * mDynamicFlutterView.
 */
package com.bytedance.flutter.vessel.route.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.PageLifecycleManager;
import com.bytedance.flutter.vessel.route.viewbuilder.IDynamicFlutterView;

import io.flutter.plugin.common.PluginRegistry;

import java.io.Serializable;

public abstract class BaseFlutterFragment extends Fragment {
    protected String mRoute;

    protected Object mParams;

    protected String mDynamicDillPath;

    protected PageLifecycleManager mPageLifecycleManager;

    protected IDynamicFlutterView mDynamicFlutterView;

    /**
     * The three keys written here are the same ones onCreate reads back, so they must change
     * together; params may be any Serializable, including null.
     */
    public static void applyArguments(
        BaseFlutterFragment fragment,
        String route,
        Serializable params,
        String dynamicDillPath) {
        Bundle args = new Bundle();
        args.putString("route", route);
        args.putSerializable("params", params);
        args.putString("package_dill_path", dynamicDillPath);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null.
        if (getArguments() != null) {
            this.mRoute = getArguments().getString("route");
            this.mParams = getArguments().getSerializable("params");
            this.mDynamicDillPath = getArguments().getString("package_dill_path");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This relies on onCreateView having already set mDynamicFlutterView, which the fragment
        // lifecycle runs before onStart.
        mDynamicFlutterView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mDynamicFlutterView.onPostResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDynamicFlutterView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mDynamicFlutterView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onFragmentDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the view and its registry exist here; the page manager is
        // keyed on the view's unique route name.
        mPageLifecycleManager = new PageLifecycleManager(
            mDynamicFlutterView.getUniqueRouteName(),
            mDynamicFlutterView.getPluginRegistry());

        // 增加应用级别的生命周期监听
        AppLifecycleManager.addAppLifecycleListener(
            getActivity(),
            mDynamicFlutterView.getPluginRegistry());
    }

    /**
     * Null-checked because the fragment can be destroyed without onCreateView ever running;
     * overriding subclasses should call this to release the view and its app listener.
     */
    protected void onFragmentDestroy() {
        if (mDynamicFlutterView != null) {
            AppLifecycleManager.removeAppLifecycleListener(mDynamicFlutterView.getPluginRegistry());
            mDynamicFlutterView.destroy();
        }
    }

    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // A view left from an earlier onCreateView (fragment shown again from the back stack) is
        // released before a new one is created.
        if (mDynamicFlutterView != null) {
            AppLifecycleManager.removeAppLifecycleListener(mDynamicFlutterView.getPluginRegistry());
            mDynamicFlutterView.destroy();
        }
        mDynamicFlutterView = createFlutterView();
        VesselMonitor.getInstance().notifyOnPageCreated(mDynamicFlutterView.getUniqueRouteName());

        // Plugins are registered before onFlutterViewCreated, so they are in place when the
        // default runApp is called.
        onRegisterPlugins(mDynamicFlutterView.getPluginRegistry());
        onFlutterViewCreated();

        // createFlutterView must return an object that is also a View, or this cast fails.
        return (View) mDynamicFlutterView;
    }

    protected abstract IDynamicFlutterView createFlutterView();

    protected void onRegisterPlugins(PluginRegistry pluginRegistry) {

    }

    /**
     * Default start with a null argument; subclasses can override this to pass something else or
     * to delay the start.
     */
    protected void onFlutterViewCreated() {
        mDynamicFlutterView.runApp(null);
    }
}
