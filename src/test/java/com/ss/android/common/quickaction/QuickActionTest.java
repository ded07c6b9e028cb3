/*
 * Exercises QuickAction as a popup menu: two items are added, shown over an anchor button and
 * clicked through their title views. A click reports the item position and action id to the
 * item-click listener; the sticky item leaves the popup open and the plain one closes it. The
 * dismiss listener counts only the explicit dismiss call here, not the close that follows a click.
 */
package com.ss.android.common.quickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    /** Pops up over its anchor with one entry per item, reports a click with its position and id, closes unless the item is sticky. */
    @Test
    public void showsItemsAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        // The anchor is put into the activity's content, so the popup has an attached view to show
        // over.
        activity.setContentView(anchor);
        QuickAction qa = new QuickAction(activity);
        ActionItem copy = new ActionItem(11, "Copy");
        ActionItem pin = new ActionItem(22, "Pin");
        // Only pin is sticky, so clicking it should leave the popup open.
        pin.setSticky(true);
        qa.addActionItem(copy);
        qa.addActionItem(pin);
        final List<String> clicks = new ArrayList<>();
        // A one-element array lets the anonymous listener change the count, since captured locals
        // must be effectively final.
        final int[] dismissed = {0};
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                clicks.add(pos + ":" + actionId);
            }
        });
        qa.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissed[0]++;
            }
        });

        qa.show(anchor);
        assertTrue(qa.isShowing());
        assertEquals("Copy", qa.getActionTitleView(0).getText().toString());
        assertEquals("Pin", qa.getActionTitleView(1).getText().toString());
        // the divider sits before the second item only
        assertEquals(View.GONE, qa.getActionItemView(0).findViewById(com.ss.android.common.R.id.pm_share_line).getVisibility());
        assertEquals(View.VISIBLE, qa.getActionItemView(1).findViewById(com.ss.android.common.R.id.pm_share_line).getVisibility());

        // Clicks pin (position 1, id 22); idling the main looper runs any posted work before the
        // popup state is read.
        qa.getActionTitleView(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(qa.isShowing());
        // Copy is not sticky, so this click closes the popup.
        qa.getActionTitleView(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(qa.isShowing());
        // Clicks are recorded in click order as position:id.
        assertEquals("[1:22, 0:11]", clicks.toString());
        // Closing after an item click did not reach the dismiss listener.
        assertEquals(0, dismissed[0]);

        // closed without choosing: the dismiss listener hears it
        qa.show(anchor);
        // A direct dismiss reaches the listener once.
        qa.dismiss();
        assertEquals(1, dismissed[0]);
    }
}
