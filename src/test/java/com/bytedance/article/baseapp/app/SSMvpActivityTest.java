/*
 * Runs a small SSMvpActivity subclass under Robolectric. Its presenter and a registered monitor
 * append prefixed entries (p: and m:) to the shared sLog list. The one test checks the order of
 * those callbacks on creation and re-creation, and the enter animation chosen from a link's query
 * parameter. It also checks the fake status bar placed above the content, the activity stack and
 * foreground count kept through AppHooks, and finishing on the exit broadcast.
 */
package com.bytedance.article.baseapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.frameworks.base.mvp.MvpPresenter;
import com.ss.android.common.R;
import com.ss.android.common.app.ActivityStackManager;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.app.LifeCycleMonitor;
import com.ss.android.common.util.DeviceUtils;
import com.ss.android.common.util.ImmersedStatusBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSMvpActivityTest {

    /**
     * Static log that Presenter and Monitor both append to; it is cleared before re-creation, so
     * only the callbacks after that point are compared.
     */
    static final List<String> sLog = new ArrayList<>();

    /**
     * Presenter the page builds through createPresenter; each overridden callback only adds its
     * tag to sLog, and it has no onStop entry.
     */
    public static class Presenter extends MvpPresenter<Page> {
        public Presenter(Context context) {
            super(context);
        }

        @Override public void onCreate(Bundle extras, Bundle saved) { sLog.add("p:create"); }
        @Override public void onResume() { sLog.add("p:resume"); }
        @Override public void onPause() { sLog.add("p:pause"); }
        @Override public void onDestroy() { sLog.add("p:destroy"); }
    }

    /** A small screen with a presenter and a coloured immersed status bar. */
    public static class Page extends SSMvpActivity<Presenter> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in force when the base class builds the
            // content.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override protected Presenter createPresenter(Context context) { return new Presenter(context); }
        /**
         * A framework layout whose view has id text1; the test finds it as the wrapper's second
         * child.
         */
        @Override protected int getContentViewLayoutId() { return android.R.layout.simple_list_item_1; }

        @Override
        protected ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
            // The colour is given as a resource id; the fake status bar must show the colour it
            // resolves to.
            return new ImmersedStatusBarHelper.ImmersedStatusBarConfig().setStatusBarColor(R.color.back_button);
        }
    }

    /**
     * Lifecycle monitor registered on the first instance only; its m: entries show which callbacks
     * reach monitors.
     */
    static class Monitor implements LifeCycleMonitor {
        @Override public void onResume() { sLog.add("m:resume"); }
        @Override public void onPause() { sLog.add("m:pause"); }
        @Override public void onStop() { sLog.add("m:stop"); }
        @Override public void onDestroy() { sLog.add("m:destroy"); }
    }

    /** Lifecycle reaches the presenter, monitors and hooks; the stack keeps a re-created page once; the exit broadcast closes it. */
    @Test
    public void lifecycleReachesPresenterMonitorsAndActivityStack() {
        List<Boolean> background = new ArrayList<>();
        // Records each call of the background hook: false when the first page comes to the front,
        // true when the last one leaves.
        AppHooks.setAppBackgroundHook(background::add);
        // a link's query parameter is read like the transition extra
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Page.class)
                .setData(Uri.parse("sslocal://page?activity_trans_type=3"));
        // setup() drives create, start and resume, so both presenter entries are in the log
        // afterwards.
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class, intent).setup();
        Page page = controller.get();
        assertEquals(Arrays.asList("p:create", "p:resume"), sLog);
        // activity_trans_type=3 from the link must select this enter animation.
        assertEquals(R.anim.slide_in_from_bottom_with_bezier,
                shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        // The page is the newest stack entry and the only foreground activity.
        assertSame(page, last(ActivityStackManager.getRecorders()));
        assertEquals(1, AppHooks.mForegroundActivityNum);
        assertEquals(Arrays.asList(false), background);
        assertTrue(page.isActive());

        // the fake status bar sits above the layout, status-bar high, in the configured colour
        LinearLayout wrapper = (LinearLayout) page.getFakeStatusBar().getParent();
        assertSame(page.getFakeStatusBar(), wrapper.getChildAt(0));
        assertEquals(DeviceUtils.getStatusBarHeight(page), page.getFakeStatusBar().getLayoutParams().height);
        assertEquals(page.getResources().getColor(R.color.back_button),
                ((ColorDrawable) page.getFakeStatusBar().getBackground()).getColor());
        assertEquals(android.R.id.text1, ((ViewGroup) wrapper).getChildAt(1).getId());

        // re-created (e.g. rotated): the new instance keeps the key and the stack holds it once
        String key = page.getRecorderKey();
        Monitor monitor = new Monitor();
        page.registerLifeCycleMonitor(monitor);
        sLog.clear();
        // The old instance logs the presenter's pause before the monitor's pause and stop, and the
        // presenter's destroy before the monitor's. The new instance adds only presenter entries,
        // since the monitor belonged to the old one.
        controller.recreate();
        Page again = controller.get();
        assertEquals(Arrays.asList("p:pause", "m:pause", "m:stop", "p:destroy", "m:destroy", "p:create", "p:resume"), sLog);
        assertEquals(key, again.getRecorderKey());
        assertEquals(1, ActivityStackManager.getRecorders().size());
        assertSame(again, last(ActivityStackManager.getRecorders()));
        // The old instance must report its view as no longer valid.
        assertFalse(page.isViewValid());

        // "exit app" finishes every open page; leaving takes it off the stack and sends the app to the background
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent(SSMvpActivity.ACTION_EXIT_APP));
        // The local broadcast is handled on the main looper, which is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // Destroying the last page empties the stack, drops the foreground count to zero and calls
        // the background hook with true.
        controller.pause().stop().destroy();
        assertTrue(ActivityStackManager.getRecorders().isEmpty());
        assertEquals(0, AppHooks.mForegroundActivityNum);
        assertEquals(true, last(background));
    }

    /**
     * Returns the last element; an empty list throws IndexOutOfBoundsException.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
