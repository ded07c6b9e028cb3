/*
 * Checks how RetrySettingConverter reads a JSON setting into a RetrySettingModel: set flags, the
 * connect and read timeout lists, and a fallback to default lists.
 */
package com.ss.android.image.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RetrySettingConverterTest {

    /** The setting's arrays and flags are read; without both timeout arrays (or with bad JSON) the defaults apply. */
    @Test
    public void readsSettingOrDefaults() {
        RetrySettingModel m = new RetrySettingConverter().to("{\"use_dynamic_strategy\":1,\"retry_connect_timeout\":[1000,2000],"
                + "\"retry_read_timeout\":[3000],\"md5_verify_enable\":1}");
        // A value of 1 for use_dynamic_strategy and md5_verify_enable turns on open and
        // enableMd5Verify.
        assertTrue(m.open && m.enableMd5Verify);
        // An absent repeat-request key leaves repeatRequestOpen false.
        assertFalse(m.repeatRequestOpen);
        assertEquals(Arrays.asList(1000, 2000), m.connectTimeOuts);
        assertEquals(Arrays.asList(3000), m.readTimeOuts);

        // A connect list without a read list is dropped, and both lists take the defaults.
        RetrySettingModel d = new RetrySettingConverter().to("{\"retry_connect_timeout\":[1]}");
        assertEquals(Arrays.asList(3000, 5000, 15000), d.connectTimeOuts);
        assertEquals(Arrays.asList(5000, 5000, 15000), d.readTimeOuts);
        // Text that is not JSON gives the same defaults instead of throwing.
        assertEquals(d.connectTimeOuts, new RetrySettingConverter().to("not json").connectTimeOuts);
    }
}
