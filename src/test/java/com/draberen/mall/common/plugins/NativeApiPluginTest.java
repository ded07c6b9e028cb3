/*
 * Calls each method of the native_api channel through DartCalls with a JSON argument and compares
 * the reply's text form, such as success followed by a JSON value, or notImplemented. The test
 * changes Build.MANUFACTURER and the default Locale. Both are captured in fields when the instance
 * is created, and the @After method puts them back so later tests in the same JVM see the
 * originals.
 */
package com.draberen.mall.common.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.bytedance.applog.AppLog;
import com.smartisanos.cloudsync.AccountCenterProvider;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** com.draberen.mall/native_api, as MainFlutterActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiPluginTest {
    private static final String CH = "com.draberen.mall/native_api";
    /**
     * Read at construction, before the test body overwrites the static field by reflection.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Locale.setDefault(locale);
    }

    private static String call(String method, String json) throws Exception {
        return DartCalls.call(CH, method, json).toString();
    }

    @Test
    public void answersEachMethod() throws Exception {
        // The provider must be registered before the first getImei call, which reads the id from
        // it.
        Robolectric.setupContentProvider(AccountCenterProvider.class, AccountCenterProvider.BASE_LAYER_AUTHORITY);
        // Brings up the host screen, whose setup registers the channel this test calls.
        DartCalls.appHost();

        // getImei (API 35): the phone's smartisan id from the base-layer provider, on the vendor's phones only
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        // On a non-vendor manufacturer the id is a JSON null, not an error.
        assertEquals("success null", call("getImei", null));
        assertEquals("success false", call("isSmartisanPhone", null));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Smartisan");
        assertEquals("success true", call("isSmartisanPhone", null));
        String sid = call("getImei", null);
        // The id is checked by shape, as 32 word characters inside quotes. The next call must
        // return the same text, so the id is stable across calls.
        assertTrue(sid, sid.matches("success \"\\w{32}\""));
        assertEquals(sid, call("getImei", null));

        // Language and country are joined with a hyphen: SIMPLIFIED_CHINESE gives zh-CN and US
        // gives en-US.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("success \"zh-CN\"", call("getLanguage", null));
        Locale.setDefault(Locale.US);
        assertEquals("success \"en-US\"", call("getLanguage", null));

        // The expected value is the JSON encoding of what AppLog reports, so the channel must pass
        // the device id through unchanged.
        assertEquals("success " + DartSide.toJson(AppLog.getDid()), call("getDid", null));
        // setUserId takes a JSON string and replies with null.
        assertEquals("success null", call("setUserId", "\"u-7\""));

        // A PackageInfo holding only the package name is enough for isAppInstalled to report true.
        PackageInfo dy = new PackageInfo();
        dy.packageName = "com.ss.android.ugc.aweme";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(dy);
        assertEquals("success true", call("isAppInstalled", "\"com.ss.android.ugc.aweme\""));
        assertEquals("success false", call("isAppInstalled", "\"com.example.absent\""));
        // Only a bare JSON string is taken as the package name. An object holding the name, or no
        // argument at all, gives false rather than an error.
        assertEquals("success false", call("isAppInstalled", "{\"pkg\":\"com.ss.android.ugc.aweme\"}"));
        assertEquals("success false", call("isAppInstalled", null));
        // A method the channel does not handle is answered notImplemented.
        assertEquals("notImplemented", call("getImsi", null));
    }
}
