/*
 * Checks that the work the app queues at start-up, once run, copies the manifest's CHANNEL
 * meta-data value into the Dart side's shared preferences under flutter.utm_source. The test polls
 * until that key appears or a minute passes. Each pass runs pending jobs through HostJobScheduler,
 * drains the main looper and sleeps 10 ms.
 */
package com.draberen.mall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.draberen.start.HostJobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The work MallApplication.onCreate enqueues, run as the system runs jobs, copies the channel for the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobScheduler.class)
public class BackgroundWorkServiceTest {

    @Test
    public void startupWorkCopiesTheChannelToFlutterPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The key must start absent, so a later match can only come from the queued work.
        assertNull(flutter.getString("flutter.utm_source", null));
        // The deadline bounds the poll. If the work never writes the key, the loop ends and the
        // final assertion fails on null instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (flutter.getString("flutter.utm_source", null) == null && System.currentTimeMillis() < end) {
            HostJobScheduler.runJobs(app);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The expected value is read back from the installed package's meta-data, not written out
        // in the test.
        String channel = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
        assertEquals(channel, flutter.getString("flutter.utm_source", null));
    }
}
