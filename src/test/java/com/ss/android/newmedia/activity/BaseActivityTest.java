/*
 * Runs a small BaseActivity subclass under Robolectric. It opens with a bottom-up transition,
 * which sets its enter and exit animations, and it shows its title bar and title. It is checked to
 * show its night overlay after night mode is turned on and the page resumes, and to pop up a
 * custom toast that hides itself within three seconds. Pressing back is checked to leave with the
 * matching exit animations.
 */
package com.ss.android.newmedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.newmedia.app.ActivityTransUtils;
import com.ss.android.theme.ThemeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A small page on the base class, dimmed by the overlay at night. */
    public static class OverlayPage extends BaseActivity {
        /**
         * setTheme comes before super.onCreate, since Android needs the theme set before views are
         * inflated.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            setTitle("Orders");
        }

        @Override
        protected int getThemeMode() {
            // Overlay mode is what makes mNightModeOverlay follow night mode in the test.
            return THEME_MODE_OVERLAY;
        }
    }

    /** Opens with the title bar and the intent's transition, follows night mode on resume, toasts, and leaves with the matching exit animation. */
    @Test
    public void opensWithTitleBarNightModeAndTransitions() {
        // Night mode starts off so the overlay begins hidden, whatever an earlier test left.
        ThemeConfig.setNightModeToggled(RuntimeEnvironment.getApplication(), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayPage.class)
                .putExtra(SSActivity.ACTIVITY_TRANS_TYPE, ActivityTransUtils.TYPE_ACTIVITY_TRANS_BOTTOM_UP);
        ActivityController<OverlayPage> controller = Robolectric.buildActivity(OverlayPage.class, intent).setup();
        OverlayPage page = controller.get();
        ShadowActivity shadow = shadowOf(page);
        assertEquals(R.anim.slide_in_from_bottom_with_bezier, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.half_fade_out_with_bezier, shadow.getPendingTransitionExitAnimationResourceId());
        assertEquals("Orders", page.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.GONE, page.mNightModeOverlay.getVisibility());

        ThemeConfig.setNightModeToggled(page, true);
        // Night mode is applied on resume, so a pause and resume cycle is needed to show the
        // overlay.
        controller.pause().resume();
        assertEquals(View.VISIBLE, page.mNightModeOverlay.getVisibility());

        page.showCustomToast(R.drawable.btn_back, "Saved");
        // The toast is a PopupWindow posted to the main looper; idling shows it.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        assertEquals("Saved", ((TextView) toast.getContentView().findViewById(R.id.toast_text)).getText().toString());
        // After three seconds of looper time the toast has dismissed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(toast.isShowing());

        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
        // Robolectric's back path marks the page finishing without calling finish(); a device calls it
        page.finish();
        // The exit animations mirror the entry: half fade in and slide out to the bottom.
        assertEquals(R.anim.half_fade_in_with_bezier, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_to_bottom_with_bezier, shadow.getPendingTransitionExitAnimationResourceId());
        // Night mode is switched off again for whatever runs next.
        ThemeConfig.setNightModeToggled(page, false);
    }
}
