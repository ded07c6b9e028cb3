/*
 * Drives night mode end to end: ThemeConfig.setNightModeToggled stores the flag and sets the
 * AppCompat default night mode, and through MessageBus each attached NightModeTextView and
 * NightModeImageView re-reads the color resource named in its attributes. Views are expected on
 * the bus while attached and visible. The test also hides one view to show that it misses an event
 * and catches up once it is shown again.
 */
package com.ss.android.article.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDelegate;
import android.widget.LinearLayout;

import com.ss.android.common.R;
import com.ss.android.messagebus.MessageBus;
import com.ss.android.theme.ThemeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightModeViewsTest {

    /** Switching night mode stores it and reaches the attached views through the MessageBus; they re-apply their XML resources. */
    @Test
    public void nightSwitchReachesViewsThroughMessageBus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts from day mode, so the switch to true below is a real change.
        ThemeConfig.setNightModeToggled(activity, false);
        // The attribute sets name color resources, and those resolved colors are the values the
        // assertions expect after the switch.
        NightModeTextView text = new NightModeTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "@color/title_text_color").build());
        NightModeImageView image = new NightModeImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@color/default_window_bg").build());
        LinearLayout root = new LinearLayout(activity);
        root.addView(text);
        root.addView(image);
        // Attaching the views to the activity is what puts them on the bus, as the next check
        // shows.
        activity.setContentView(root);
        assertTrue(MessageBus.getInstance().isRegistered(text));

        // Overwrites both colors with red, so the following checks pass only if the event
        // re-applied the XML resources.
        text.setTextColor(Color.RED);
        image.setBackgroundColor(Color.RED);
        ThemeConfig.setNightModeToggled(activity, true);
        assertTrue(ThemeConfig.isNightModeToggled());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getResources().getColor(R.color.title_text_color), text.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.default_window_bg),
                ((ColorDrawable) image.getBackground()).getColor());
        // The flag is also persisted in the "theme_config" preferences under "night_mode_toggled".
        assertTrue(activity.getSharedPreferences("theme_config", 0).getBoolean("night_mode_toggled", false));

        // a hidden view leaves the bus and misses the event
        text.setVisibility(android.view.View.GONE);
        assertFalse(MessageBus.getInstance().isRegistered(text));
        // Red again, so a missed event leaves red in place.
        text.setTextColor(Color.RED);
        ThemeConfig.setNightModeToggled(activity, false);
        assertEquals(Color.RED, text.getCurrentTextColor());
        // shown again, it catches up with the mode it missed
        text.setVisibility(android.view.View.VISIBLE);
        assertEquals(activity.getResources().getColor(R.color.title_text_color), text.getCurrentTextColor());
        // The default night mode is process-wide static state, so it is set back to follow-system
        // to keep later tests from starting in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
