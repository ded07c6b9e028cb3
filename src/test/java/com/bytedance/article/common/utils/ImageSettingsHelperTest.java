/*
 * Checks ImageSettingsHelper's two sources of image settings under Robolectric. The first source
 * is local preferences, copied from the older "app_setting" store into
 * "module_image_local_settings" and clamped when read. The second is server settings pushed
 * through SettingsManager, which supply the awebp switch and the image retry model. The steps
 * share one test because each assertion depends on the stores left by the steps before it.
 */
package com.bytedance.article.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.article.common.settings.ImageSettings;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.ss.android.image.retry.RetrySettingModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageSettingsHelperTest {

    /** Local prefs: migrated once from "app_setting", clamped on read; server settings: awebp and retry. */
    @Test
    public void localAndServerImageSettings() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both old values are written with commit before the helper is obtained, so the first
        // reads find them in the old store.
        ctx.getSharedPreferences("app_setting", 0).edit().putInt("load_image_pref", 2)
                .putLong("clear_cache_time", 1234L).commit();
        ImageSettingsHelper helper = ImageSettingsHelper.getInstance();

        // migrated from the old store, then kept locally
        assertEquals(2, helper.getLoadImagePref());
        assertEquals(1234L, helper.getClearCacheTime());
        // Reading the new store directly shows the value was written there, not only read through
        // from "app_setting".
        assertEquals(2, ctx.getSharedPreferences("module_image_local_settings", 0).getInt("load_image_pref", -1));
        // pref 2 = images on wifi only; the emulated device is not on wifi
        assertFalse(helper.getAllowAvatarImage(ctx));
        helper.setLoadImagePref(7);
        // Setting 7 and reading back 0 shows an out-of-range value falls back to 0 on read. With 0
        // the avatar check passes even though the device is off wifi.
        assertEquals(0, helper.getLoadImagePref());
        assertTrue(helper.getAllowAvatarImage(ctx));

        // server settings: defaults, then a payload
        assertFalse(helper.enableAwebp());
        // retry_connect_timeout mixes an integer and a double (1000 and 2000.0). The later
        // assertion shows both come out as the Integers 1000 and 2000.
        JSONObject app = new JSONObject()
                .put("tt_awebp_config", new JSONObject().put("tt_awebp_enable", true).put("tt_awebp_native_convert_size_limit", 4096))
                .put("tt_image_retry_strategy", new JSONObject().put("use_dynamic_strategy", 1)
                        .put("retry_connect_timeout", new org.json.JSONArray("[1000, 2000.0]"))
                        .put("retry_read_timeout", new org.json.JSONArray("[3000]")));
        SettingsManager.updateSettings(new SettingsData(app, "t1"));
        // The helper sees the new payload right after updateSettings, with no new instance.
        assertTrue(helper.enableAwebp());
        assertEquals(4096L, helper.getAwebpNativeConvertSizeLimit());
        RetrySettingModel retry = SettingsManager.obtain(ImageSettings.class).getRetrySettingModel();
        assertTrue(retry.open);
        assertEquals(Arrays.asList(1000, 2000), retry.connectTimeOuts);
        assertEquals(Arrays.asList(3000), retry.readTimeOuts);
        // The payload has no field for repeated requests and repeatRequestOpen is false here,
        // unlike in the default model below.
        assertFalse(retry.repeatRequestOpen);

        // an array missing: the whole default model
        SettingsManager.updateSettings(new SettingsData(new JSONObject()
                .put("tt_image_retry_strategy", "{\"use_dynamic_strategy\":1,\"retry_read_timeout\":[1]}"), "t2"));
        // Here the strategy is a JSON string rather than an object and lacks
        // retry_connect_timeout. The result is not a partial parse: open is false and both timeout
        // lists hold the defaults.
        retry = SettingsManager.obtain(ImageSettings.class).getRetrySettingModel();
        assertFalse(retry.open);
        assertEquals(Arrays.asList(3000, 5000, 15000), retry.connectTimeOuts);
        assertEquals(Arrays.asList(5000, 5000, 15000), retry.readTimeOuts);
        assertTrue(retry.repeatRequestOpen);
    }
}
