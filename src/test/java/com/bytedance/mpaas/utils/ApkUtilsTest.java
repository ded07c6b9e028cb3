package com.bytedance.mpaas.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {

    /** The looked-up id reaches the caller, 0 for a name the app has not. */
    @Test
    public void getIdentifierGivesTheResourcesId() {
        assertEquals(com.bytedance.mpaas.app.R.string.app_name, ApkUtilsKt.getIdentifier(RuntimeEnvironment.getApplication(), "app_name", "string"));
        assertEquals(0, ApkUtilsKt.getIdentifier(RuntimeEnvironment.getApplication(), "no_such_name", "string"));
    }
}
