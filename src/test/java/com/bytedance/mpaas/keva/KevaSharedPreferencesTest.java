/*
 * Checks SharedPreferences backed by Keva for the repo tt_net_sp. Values committed through the
 * provider's private-mode instance are read back by a KevaSharedPreferences built directly for the
 * same repo and mode. Multi-process mode is a separate store. A remove or clear made through one
 * private-mode instance shows in the other.
 */
package com.bytedance.mpaas.keva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KevaSharedPreferencesTest {

    @Test
    public void writesPersistPerRepoAndModeAndDefaultsApply() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = new SharedPreferencesProvider(app).getSharedPreferences("tt_net_sp", Context.MODE_PRIVATE);
        // commit writes all five typed values at once, before the second instance is built.
        prefs.edit().putString("s", "v").putInt("i", 3).putLong("l", 4L).putBoolean("b", true)
                .putStringSet("set", Collections.singleton("x")).commit();

        // Built directly rather than through the provider, yet it must see every committed value.
        SharedPreferences again = new KevaSharedPreferences(app, "tt_net_sp", Context.MODE_PRIVATE);
        assertEquals("v", again.getString("s", null));
        assertEquals(3, again.getInt("i", 0));
        assertEquals(4L, again.getLong("l", 0));
        assertTrue(again.getBoolean("b", false));
        assertEquals(Collections.singleton("x"), again.getStringSet("set", null));
        // Exactly the five keys put above, so the store held nothing else for this repo and mode.
        assertEquals(5, again.getAll().size());
        assertEquals("dflt", again.getString("missing", "dflt"));
        assertNull(again.getString("missing", null));

        // the multi-process repo is a separate store
        SharedPreferences multi = new SharedPreferencesProvider(app).getSharedPreferences("tt_net_sp", Context.MODE_MULTI_PROCESS);
        // Same repo name but MODE_MULTI_PROCESS, so the key committed in private mode is absent
        // here.
        assertFalse(multi.contains("s"));

        // A remove through the second instance shows in the first, and a clear through the first
        // leaves the second empty.
        again.edit().remove("s").commit();
        assertFalse(prefs.contains("s"));
        prefs.edit().clear().commit();
        assertTrue(again.getAll().isEmpty());
    }
}
