/*
 * Checks ProcessHelper under Robolectric. The process name read for the app equals its package
 * name, which makes it the main process and not a plugin process. Renaming the process must not
 * throw on the JVM.
 */
package com.bytedance.frameworks.plugin.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessHelperTest {
    @Test
    public void theAppsOwnProcessIsTheMainOneNotAPluginProcess() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getPackageName(), ProcessHelper.getCurrentProcessName(app));
        assertTrue(ProcessHelper.isMainProcess(app));
        assertFalse(ProcessHelper.isPluginProcess(app));
        ProcessHelper.setProcessName("renamed"); // a native call the JVM host lacks: logged, no throw
    }
}
