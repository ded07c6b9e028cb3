/*
 * Base activity for MVP screens that ties each screen's lifecycle to app-wide bookkeeping:
 * night-mode hooks, an immersive status bar, enter and leave screen tracking, transition
 * animations, and an exit-app broadcast that finishes it. onCreate builds the shared helpers and
 * registers the activity with ActivityStackManager, NightModeManager and LocalBroadcastManager,
 * and onDestroy undoes those registrations. onStart and onStop update static counters in AppHooks
 * that all activities share, which is how an app-level switch between foreground and background is
 * detected. Registered LifeCycleMonitor objects and the optional AppHooks callbacks are notified
 * from resume, pause, stop and destroy.
 */
package com.bytedance.article.baseapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bytedance.article.common.monitor.MonitorVariables;
import com.bytedance.common.utility.collection.WeakContainer;
import com.bytedance.frameworks.app.activity.AbsMvpActivity;
import com.bytedance.frameworks.base.mvp.MvpPresenter;
import com.bytedance.frameworks.core.event.Event;
import com.bytedance.frameworks.core.event.ScreenRecord;
import com.bytedance.frameworks.core.event.UIScreen;
import com.bytedance.router.SmartRouter;
import com.ss.android.common.R;
import com.ss.android.common.app.ActivityStackManager;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.app.IComponent;
import com.ss.android.common.app.IStrongRefContainer;
import com.ss.android.common.app.LifeCycleInvoker;
import com.ss.android.common.app.LifeCycleMonitor;
import com.ss.android.common.app.permission.ActivityCompatApi23;
import com.ss.android.common.app.permission.PermissionActivityCompat;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.DeviceUtils;
import com.ss.android.common.util.ImmersedStatusBarHelper;
import com.ss.android.common.util.NightModeHacker;
import com.ss.android.newmedia.app.ActivityTransUtils;
import com.ss.android.newmedia.app.InputMethodManagerUtil;
import com.ss.android.night.NightModeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 在这里统一处理 startActivity 后的过渡动画
 * 如果需要在 activity 里面自己实现动画效果，就在该 activity 的 onCreate()
 * 最后面设置属性 mIsOverrideAnimation = true; ，在 finish 之前面重新设置
 * 属性 mActivityAnimType 为应该使用的动画类型。具体的动画类型，可以在
 * ActivityTransUtils 中查看
 *
 * 用来自动统计地方：
 * 子类可以在 getEnterEventContext()/getLeaveEventContext() 来添加想要添加的参数
 * 如果 enableMobClick() 为 true，resume/pause 都会自动上报。
 */
public abstract class SSMvpActivity<P extends MvpPresenter> extends AbsMvpActivity<P> implements ActivityStackManager.StackRecorder,
    IComponent, IStrongRefContainer, LifeCycleInvoker,
    ActivityCompatApi23.RequestPermissionsRequestCodeValidator,
    PermissionActivityCompat.OnRequestPermissionsResultCallback, NightModeManager.Listener {


    public static final String ACTIVITY_TRANS_TYPE = "activity_trans_type";
    public static final String OVERRIDE_ACTIVITY_TRANS = "delay_override_activity_trans";
    public static final String ACTION_EXIT_APP = "com.ss.android.common.app.action.exit_app";
    /**
     * Zero means no type chosen; onCreate then reads the type from the intent extra, so a subclass
     * that sets a non-zero value first keeps its own.
     */
    protected int mActivityAnimType = 0;
    protected boolean mIsOverrideAnimation = false;
    /**
     * Lets mAvailableActivityNum be incremented only on the first onStart of this instance, not on
     * each return from the background.
     */
    private boolean mFirstEnter = true;
    /**
     * True from onResume until onPause or onStop; isActive reports it.
     */
    protected boolean mStatusActive = false;
    protected boolean mStatusDestroyed = false;
    protected boolean mStatusStopped = false;
    private boolean mDisableOptimizeViewHierarchy;

    /**
     * Created lazily on the first non-null put and cleared in onDestroy, so the objects it holds
     * live at most as long as the activity.
     */
    private List<Object> mStrongRefContainer;

    private static final String KEY = "abs_Activity_Key";
    private UIScreen mUIScreen;

    private ImmersedStatusBarHelper mImmersedStatusBarHelper;
    public ImmersedStatusBarHelper getImmersedStatusBarHelper() {
        return mImmersedStatusBarHelper;
    }

    protected ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
        return new ImmersedStatusBarHelper.ImmersedStatusBarConfig();
    }

    protected void requestDisableOptimizeViewHierarchy() {
        mDisableOptimizeViewHierarchy = true;
    }


    public View getFakeStatusBar() {
        return mImmersedStatusBarHelper != null ? mImmersedStatusBarHelper.getFakeStatusBar() : null;
    }

    @Override
    protected View onCreateContentView(View contentView) {
        // The helper is used without a null check, so onCreate must create it before any content
        // view is set.
        View fakeStatusBar = getImmersedStatusBarHelper().getFakeStatusBar();
        if (fakeStatusBar != null) {
            LinearLayout llContent = new LinearLayout(this);
            llContent.setOrientation(LinearLayout.VERTICAL);
            // The fake bar sits above the content and takes the device status bar height, while
            // the content fills the rest of the vertical layout.
            llContent.addView(fakeStatusBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getStatusBarHeight(this)));
            llContent.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            return llContent;
        }

        return super.onCreateContentView(contentView);
    }

    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        // Only a non-router intent is wrapped, and setIntent stores the wrapped one, so later
        // calls return the same object without wrapping again.
        if (!SmartRouter.isSmartIntent(intent)) {
            intent = SmartRouter.smartIntent(intent);
            setIntent(intent);
        }
        return intent;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        if (mImmersedStatusBarHelper != null) {
            mImmersedStatusBarHelper.onContentChanged();
        }

        // A subclass opts out through requestDisableOptimizeViewHierarchy.
        if (mDisableOptimizeViewHierarchy) {
            return;
        }
        View root = findViewById(R.id.action_bar_root);
        if (root == null) {
            return;
        }
        ViewParent p = root.getParent();
        // The flattening below casts this parent to FrameLayout, so any other parent type leaves
        // the hierarchy unchanged.
        if (!FrameLayout.class.isInstance(p)) {
            return;
        }
        // 把 content 的唯一子 view 移到 action_bar_root 的父 FrameLayout 中，减少一层布局
        View content = findViewById(android.R.id.content);
        if (FrameLayout.class.isInstance(content)) {
            FrameLayout flContent = (FrameLayout) content;
            // Only a single child is moved; with zero or several children the layout is kept as
            // is.
            if (flContent.getChildCount() == 1) {
                View v = flContent.getChildAt(0);
                flContent.removeAllViews();
                FrameLayout flParent = (FrameLayout) p;
                flParent.addView(v);
                // The ids are swapped so that later lookups of android.R.id.content find the
                // parent that now holds the child.
                content.setId(View.NO_ID);
                flParent.setId(android.R.id.content);
            }
        }
    }

    private WeakContainer<LifeCycleMonitor> mMonitors = new WeakContainer<LifeCycleMonitor>();

    /**
     * 注册ui生命周期变化的hook
     */
    @Override
    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        // WeakContainer holds the monitor weakly, so a caller that wants callbacks must keep its
        // own reference to it.
        mMonitors.add(monitor);
    }

    /**
     * 解注册ui生命周期变化的hook
     */
    @Override
    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.remove(monitor);
    }

    /**
     * 判读是否支持mobclick的统计
     */
    public boolean enableMobClick() {
        return true;
    }

    /**
     * 每个activity是否需要尝试通过initHook初始化
     */
    protected boolean enableInitHook(){
        return true;
    }

    @Override
    public String getRecorderKey() {
        // Set in onCreate and restored from saved state, so a recreated activity reports the same
        // key to ActivityStackManager.
        return mKey;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night-mode resources are hooked before super.onCreate, ahead of anything the super call
        // sets up.
        NightModeHacker.saveAppResources(this);
        final boolean isNight = NightModeHacker.isNight(getResources().getConfiguration());
        NightModeHacker.hook(this, isNight);

        // The status bar config comes from an overridable method, so a subclass can change it
        // before setup runs.
        mImmersedStatusBarHelper = new ImmersedStatusBarHelper(this, getImmersedStatusBarConfig());
        mImmersedStatusBarHelper.setup();

        super.onCreate(savedInstanceState);

        long destroyTime  = MonitorVariables.getApplicationEndTime();
        // Zero means no end time was recorded. For example, an end time 5000 ms before now exceeds
        // 3000, so the start time is reset to 0 and onResume then skips the start monitor; the end
        // time is cleared either way.
        if(destroyTime > 0){
            long now = System.currentTimeMillis();
            if(now - destroyTime > 3000){
                //销毁时间超过3秒则重置启动时间
                MonitorVariables.setAppStartTime(0);
            }
            MonitorVariables.setApplicationEndTime(0);
        }

        // Errors from building the record or entering the screen are printed and swallowed, so
        // onCreate goes on and mUIScreen stays null.
        try {
            ScreenRecord.Builder builder = createScreenRecordBuilder();
            ScreenRecord screenRecord = builder != null ? builder.build() : null;
            if (screenRecord != null) {
                mUIScreen = new UIScreen(screenRecord);
                mUIScreen.screenEnter(getEnterEventContext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The key is set before addRecorder below, because getRecorderKey returns it.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            mKey = savedInstanceState.getString(KEY);
        } else {
            mKey = ActivityStackManager.buildKey(this);
        }

        NightModeManager.registerListener(this);

        AppHooks.InitHook initHook = AppHooks.getInitHook();
        if (initHook != null && enableInitHook()) {
            initHook.tryInit(this);
        }

        // Any component that sends ACTION_EXIT_APP through LocalBroadcastManager closes this
        // activity; the isFinishing check avoids calling finish twice.
        mExitAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mExitAppReceiver, new IntentFilter(ACTION_EXIT_APP));

        ActivityStackManager.addRecorder(this);
        // 检查是否要延迟执行 finish 过渡动画
        mIsOverrideAnimation = getIntent().getBooleanExtra(OVERRIDE_ACTIVITY_TRANS, false);
        // 如果没有自己设置动画类型，就获取外面设置的动画类型，并使用框架默认的动画效果
        if (mActivityAnimType == 0) {
            mActivityAnimType = getIntent().getIntExtra(ACTIVITY_TRANS_TYPE, 0);
        }
        // A subclass can still set mIsOverrideAnimation after super.onCreate, but the enter
        // animation has already been decided here.
        if (!mIsOverrideAnimation) {
            ActivityTransUtils.startActivityAnim(this, mActivityAnimType);
        }
    }

    private BroadcastReceiver mExitAppReceiver;

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied right after super.finish unless the activity handles its
        // own animation.
        if (!mIsOverrideAnimation) {
            ActivityTransUtils.finishActivityAnim(this, mActivityAnimType);
        }
    }

    protected ScreenRecord.Builder createScreenRecordBuilder() {
        String screenName = getScreenName();
        // A null or empty screen name returns null, which leaves mUIScreen null and turns the
        // onScreenEvent and onOtherEvent methods into no-ops.
        return screenName != null && screenName.length() > 0 ? new ScreenRecord.Builder().setScreenName(screenName) : null;
    }

    protected String getScreenName() {
        return null;
    }

    public UIScreen getUIScreen() {
        return mUIScreen;
    }

    protected void onScreenEvent(String event) {
        if (mUIScreen != null) {
            mUIScreen.screenEvent(Event.obtain(event));
        }

    }

    protected void onScreenEvent(Event event) {
        if (mUIScreen != null) {
            mUIScreen.screenEvent(event);
        }
    }

    protected void onOtherEvent(String event) {
        if (mUIScreen != null) {
            mUIScreen.screenEvent(Event.obtainOther(event));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key is saved so onCreate or onRestoreInstanceState can bring the same stack key
            // back after the activity is recreated.
            outState.putString(KEY, mKey);
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Without the key in the bundle, the key built in onCreate is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            mKey = savedInstanceState.getString(KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStatusActive = true;
        if (enableMobClick()) {
            MobClickCombiner.onResume(this);
        }

        AppHooks.AppStartMonitorHook appStartMonitorHook = AppHooks.getAppStartMonitorHook();
        // The start time can be 0 if onCreate reset it after a gap of more than 3000 ms, and the
        // monitor is then skipped.
        if(appStartMonitorHook != null && MonitorVariables.getAppStartTime() > 0){
            appStartMonitorHook.onAppStartMonitor();
        }
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityHook();
        if (hook != null) {
            hook.onActivityResumed(this);
        }
        if (!mMonitors.isEmpty()) {
            // Entries are null-checked before each call, since the container can yield null
            // entries.
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onResume();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mStatusStopped = false;
        // The counter is static and shared by every activity. For example, going from 0 to 1 here
        // reports a switch to the foreground with false, and the matching drop back to 0 in onStop
        // reports true.
        if (AppHooks.mForegroundActivityNum == 0) {
            AppHooks.AppBackgroundHook appBackgroundHook = AppHooks.getAppBackgroundHook();
            if (appBackgroundHook != null) {
                appBackgroundHook.onAppBackgoundSwitch(false);
            }
        }
        AppHooks.mForegroundActivityNum++;

        if (mFirstEnter) {
            mFirstEnter = false;
            AppHooks.mAvailableActivityNum++;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStatusStopped = true;

        AppHooks.mForegroundActivityNum--;
        // The available count drops only when the activity is finishing, matching the single
        // increment guarded by mFirstEnter.
        if (isFinishing()) {
            AppHooks.mAvailableActivityNum--;
        }
        if (AppHooks.mForegroundActivityNum == 0) {
            AppHooks.AppBackgroundHook appBackgroundHook = AppHooks.getAppBackgroundHook();
            if (appBackgroundHook != null) {
                appBackgroundHook.onAppBackgoundSwitch(true);
            }
        }
        mStatusActive = false;

        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onStop();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusActive = false;
        if (enableMobClick()) {
            MobClickCombiner.onPause(this);
        }

        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityHook();
        if (hook != null) {
            hook.onActivityPaused(this);
        }
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onPause();
                }
            }
        }
        // Leaving the screen is reported on every pause, mirroring the single enter reported in
        // onCreate.
        if (mUIScreen != null) {
            mUIScreen.screenLeave(getLeaveEventContext());
        }

    }


    @Override
    protected void onDestroy() {
        // The exit receiver is unregistered before super.onDestroy, so the broadcast no longer
        // reaches this instance during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitAppReceiver);
        super.onDestroy();

        InputMethodManagerUtil.tryFixMemoryLeakOnDestroy(this);
        NightModeManager.unregisterListener(this);

        mStatusDestroyed = true;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onDestroy();
                }
            }
            // Monitors are told about destroy once and then dropped, so none is called again.
            mMonitors.clear();
        }

        if(mStrongRefContainer != null){
            mStrongRefContainer.clear();
        }

        ActivityStackManager.removeRecorder(this);
    }


    /**
     * 子类可以重写 getEnterEventContext()/getLeaveEventContext() 来添加想要添加的参数
     */
    public Map<String, String> getEnterEventContext() {
        return null;
    }

    public Map<String, String> getLeaveEventContext() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppHooks.ActivityResultHook hook = AppHooks.getActivityResultHook();
        // A hook returning true consumes the result, and super.onActivityResult is not called.
        if (hook == null || !hook.onActivityResult(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isActive() {
        return mStatusActive;
    }

    @Override
    public boolean isViewValid() {
        return !mStatusDestroyed;
    }

    @Override
    public boolean isDestroyed() {
        // Below API 17 the framework has no isDestroyed, so the flag set in onDestroy is used; it
        // is also the fallback if the framework call throws.
        if(Build.VERSION.SDK_INT < 17) {
            return mStatusDestroyed;
        }else {
            try {
                return super.isDestroyed();
            }catch (Throwable t){
                return mStatusDestroyed;
            }
        }
    }

    private String mKey;

    @Override
    public void onNightModeChanged(boolean isNight) {
        // Any exception from the hook or configuration update is discarded, so the status bar
        // helper is still told about the new mode.
        try{
            NightModeHacker.hook(this, isNight);
            NightModeManager.updateConfiguration(this);
        }catch (Exception ex){

        }
        mImmersedStatusBarHelper.onNightModeChanged(isNight);
    }

    /**
     * 请求码的 8~15 位为 0 时，通知权限变化
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The shift binds before the mask, so bits 8 to 15 are tested. For example, request code
        // 0x12 gives 0 and notifies PermissionsManager, while 0x0105 gives 1 and does not.
        if ((requestCode >> 8 & 0x000000ff) == 0) {
            PermissionsManager.getInstance().notifyPermissionsChange(this, permissions, grantResults);
        }
    }

    @Override
    public <T> T putToStrongRefContainer(T object) {
        // Null is returned at once and does not create the list.
        if(object == null){
            return object;
        }
        if(mStrongRefContainer == null){
            mStrongRefContainer = new ArrayList<>();
        }
        // Duplicates are kept, and each remove call takes out only one matching entry.
        mStrongRefContainer.add(object);
        return object;
    }

    @Override
    public <T> void removeFromStrongRefContainer(T object) {
        if(object != null && mStrongRefContainer != null) {
            mStrongRefContainer.remove(object);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key is consumed for both press and release and never reaches the superclass or
        // the views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
