/*
 * Drives the oauth_login channel through each of its login methods and checks the JSON ticket
 * replies. When a login needs another screen, send posts the call and runs the main looper once.
 * The test then reads the started intent, builds the receiving login activity with Robolectric and
 * feeds it the result an outside app would return. Only then is the pending reply read. Before
 * each test both provider authorities are registered and the host screen is up. Build.MANUFACTURER
 * and SDK_INT are captured per instance and restored after each test.
 */
package com.draberen.mall.common.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.draberen.mall.MainFlutterActivity;
import com.draberen.mall.common.login.DouYinEntryActivity;
import com.draberen.mall.common.login.SmartisanOauthLoginActivity;
import com.draberen.mall.common.login.SmartisanSyncLoginActivity;
import com.draberen.mall.common.login.TouTiaoEntryActivity;
import com.draberen.mall.common.tools.SP;
import com.smartisanos.cloudsync.AccountCenterProvider;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** com.draberen.mall/oauth_login, as MainFlutterActivity registers it; the replies come from the login screens. */
@RunWith(RobolectricTestRunner.class)
public class NativeLoginPluginTest {
    private static final String CH = "com.draberen.mall/oauth_login";
    /**
     * Captured at construction so restore can undo the static changes the tests make by
     * reflection.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private MainFlutterActivity host;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The same provider class is registered under both authorities, so reads through either
        // one reach it.
        Robolectric.setupContentProvider(AccountCenterProvider.class, AccountCenterProvider.AUTHORITY);
        Robolectric.setupContentProvider(AccountCenterProvider.class, AccountCenterProvider.BASE_LAYER_AUTHORITY);
        // Kept so the API 28 test can inspect the permissions requested on it and call
        // onRequestPermissionsResult directly.
        host = DartCalls.appHost();
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        // SDK_INT is restored as well, since one test lowers it to 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** A call whose reply may come later: sent, main looper run once. */
    private static DartSide.Reply send(String method, String json) {
        // invokeJson returns at once. Tests check isDone to tell whether an answer has arrived
        // yet.
        DartSide.Reply reply = DartSide.invokeJson(CH, method, json);
        // One idle pass runs what the handler posted to the main thread, such as starting a login
        // screen, so that nextStarted can see it.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Intent nextStarted() {
        // Robolectric hands out each started intent once, so every call moves on to the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds an intent from key and value pairs. Keys ending in type or error_code become int
     * extras and all others become strings. For example,
     * ("douyin.open.type","2","douyin.open.auth_code","code-1") puts int 2 and string code-1. An
     * odd number of arguments throws ArrayIndexOutOfBoundsException on the last key, and a
     * non-numeric int value throws NumberFormatException.
     */
    private static Intent extras(String... kv) {
        Intent intent = new Intent();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i].endsWith("type") || kv[i].endsWith("error_code")) {
                intent.putExtra(kv[i], Integer.parseInt(kv[i + 1]));
            } else {
                intent.putExtra(kv[i], kv[i + 1]);
            }
        }
        return intent;
    }

    @Test
    public void douyinAnswersWithTheAuthCodeTheDouYinAppSends() throws Exception {
        PackageInfo aweme = new PackageInfo();
        aweme.packageName = "com.ss.android.ugc.aweme";
        // The package and an exported authorize activity carrying BD_PLATFORM_SDK_VERSION
        // meta-data are both registered, so the douyin login resolves to that activity.
        shadowOf(app.getPackageManager()).installPackage(aweme);
        ActivityInfo auth = new ActivityInfo();
        auth.packageName = aweme.packageName;
        auth.name = "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity";
        auth.exported = true;
        auth.metaData = new Bundle();
        auth.metaData.putInt("BD_PLATFORM_SDK_VERSION", 4);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(auth);

        DartSide.Reply reply = send("douyin", null);
        Intent toApp = nextStarted();
        assertEquals(auth.name, toApp.getComponent().getClassName());
        // The reply stays open while the outside app is in front.
        assertFalse(reply.isDone());
        // the DouYin app answers the entry named in the request
        Intent back = extras("douyin.open.type", "2", "douyin.open.error_code", "0", "douyin.open.auth_code", "code-1");
        // ComponentName takes the package from app. Only the class name comes from the request's
        // extra.
        back.setComponent(new ComponentName(app, toApp.getStringExtra("douyin.open.caller_entry")));
        Robolectric.buildActivity(DouYinEntryActivity.class, back).setup();
        // The auth code becomes login_ticket, login_type is 5, and error is empty because
        // error_code was 0.
        assertEquals("success {\"login_ticket\":\"code-1\",\"login_type\":\"5\",\"error\":\"\"}", reply.toString());
    }

    @Test
    public void toutiaoWithoutTheAppAnswersTheWebError() throws Exception {
        DartSide.Reply reply = send("toutiao", null);
        // With no app installed, the toutiao login starts its own entry screen directly.
        Intent entry = nextStarted();
        assertEquals(TouTiaoEntryActivity.class.getName(), entry.getComponent().getClassName());
        // a late DouYin callback is not this login's answer
        Robolectric.buildActivity(DouYinEntryActivity.class, extras("douyin.open.type", "2", "douyin.open.error_code", "-2")).setup();
        assertFalse(reply.isDone());
        // Building the entry with the intent it was started with ends the login. It gives
        // login_type 6, an empty ticket and the web error text.
        Robolectric.buildActivity(TouTiaoEntryActivity.class, entry).setup();
        assertEquals("success {\"login_ticket\":\"\",\"login_type\":\"6\",\"error\":\"web authorization is not available\"}", reply.toString());
    }

    @Test
    public void synLoginAnswersAtOnceOrAfterTheCloudSignIn() throws Exception {
        // no vendor phone: no phone id
        assertEquals("success {\"login_ticket\":\"\",\"error\":\"imei is null\"}", DartCalls.call(CH, "synLogin", null).toString());

        // vendor phone, no cloud account: the sign-in screen, then the ticket
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "smartisan");
        // On a vendor phone with no cloud account, the reply waits while the sync-login screen is
        // started.
        DartSide.Reply reply = send("synLogin", null);
        assertEquals(SmartisanSyncLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The screen is built fresh rather than from the started intent. On creation it asks the
        // cloud accounts activity for a result.
        Activity sync = Robolectric.buildActivity(SmartisanSyncLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult toCloud = shadowOf(sync).getNextStartedActivityForResult();
        assertEquals("com.smartisanos.accounts.AccountsActivity", toCloud.intent.getComponent().getClassName());
        assertFalse(reply.isDone());
        AccountCenterProvider.setAccount(app, "ticket-9"); // the user signs in
        // The RESULT_OK result carries no data, so the ticket-9 in the reply is read from the
        // provider, where setAccount just placed it.
        shadowOf(sync).receiveResult(toCloud.intent, Activity.RESULT_OK, null);
        // This delayed reply has login_type 1. The immediate reply further down has no login_type.
        assertEquals("success {\"login_ticket\":\"ticket-9\",\"login_type\":\"1\",\"error\":\"\"}", reply.toString());
        // The screen finishes itself once it has answered.
        assertTrue(sync.isFinishing());

        // signed in already: the ticket at once
        assertEquals("success {\"login_ticket\":\"ticket-9\",\"error\":\"\"}", DartCalls.call(CH, "synLogin", null).toString());
    }

    @Test
    public void synLoginOnApi28AsksForThePhoneStateFirst() throws Exception {
        // On SDK 28 with the default manufacturer, synLogin first requests READ_PHONE_STATE under
        // request code 129 and holds the reply.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        DartSide.Reply reply = send("synLogin", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(129, asked.requestCode);
        assertFalse(reply.isDone());
        // another request code is not this login's answer
        host.onRequestPermissionsResult(5, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(reply.isDone());
        // A denial under code 129 ends the login with the same error as having no phone id.
        host.onRequestPermissionsResult(129, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("success {\"login_ticket\":\"\",\"error\":\"imei is null\"}", reply.toString());
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
    }

    @Test
    public void oauthLoginAnswersTheAccessTokenOfTheCloudApp() throws Exception {
        // no cloud-sync app: empty answer at once
        assertEquals("success {\"login_ticket\":\"\",\"error\":\"\"}", DartCalls.call(CH, "oauthLogin", null).toString());

        // The cloud-sync package is installed and the app's own package info is given a signature
        // before oauthLogin is called.
        PackageInfo cloud = new PackageInfo();
        cloud.packageName = "com.smartisanos.cloudsync";
        shadowOf(app.getPackageManager()).installPackage(cloud);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
        AccountCenterProvider.setAccount(app, "ticket-9");
        DartSide.Reply reply = send("oauthLogin", null);
        assertEquals(SmartisanOauthLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        Activity oauth = Robolectric.buildActivity(SmartisanOauthLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult toCloud = shadowOf(oauth).getNextStartedActivityForResult();
        // The request's appid and a response_type of 1 are checked as fixed values.
        assertEquals("YOUR_SMARTISAN_APPID", toCloud.intent.getStringExtra("appid"));
        assertEquals(1, toCloud.intent.getIntExtra("response_type", -1));
        // The result returns the request's own state extra alongside the token.
        Intent result = new Intent().putExtra("state", toCloud.intent.getStringExtra("state")).putExtra("access_token", "tok-3");
        // Result code 300 is delivered, not RESULT_OK, and the reply still carries the token with
        // login_type 2.
        shadowOf(oauth).receiveResult(toCloud.intent, 300, result);
        assertEquals("success {\"login_ticket\":\"tok-3\",\"login_type\":\"2\",\"error\":\"\"}", reply.toString());
    }

    @Test
    public void loginSucessAndLogoutKeepTheSyncLoginAndTheCloudState() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "smartisan");
        AccountCenterProvider.setAccount(app, "ticket-9");
        // Both loginSucess calls reply with an empty JSON string. Only the flag read back
        // afterwards differs.
        assertEquals("success \"\"", DartCalls.call(CH, "loginSucess", "\"1\"").toString());
        assertFalse(SP.INSTANCE.isSyncLoginType()); // only the number 1 means sync login
        assertEquals("success \"\"", DartCalls.call(CH, "loginSucess", "1").toString());
        assertTrue(SP.INSTANCE.isSyncLoginType());

        // the broadcast without the removal flag keeps the login; with it the Dart side is told to log out
        app.sendBroadcast(new Intent("com.draberen.cloud.account").setPackage(app.getPackageName()));
        // The receiver gets each broadcast only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DartSide.SENT.contains(FlutterPageRedirectPlugin.CHANNEL_NAME + ": logout(null)"));
        app.sendBroadcast(new Intent("com.draberen.cloud.account").setPackage(app.getPackageName())
                .putExtra("smartisan_cloud_sync_account_remove", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DartSide.SENT.contains(FlutterPageRedirectPlugin.CHANNEL_NAME + ": logout(null)"));

        // logout of a sync login also logs the phone's account out of the store
        assertEquals("success \"\"", DartCalls.call(CH, "logout", null).toString());
        // Logout clears the flag that loginSucess set above.
        assertFalse(SP.INSTANCE.isSyncLoginType());
        // With the account logged out, synLogin on the vendor phone gives an empty ticket without
        // the imei error.
        assertEquals("success {\"login_ticket\":\"\",\"error\":\"\"}", DartCalls.call(CH, "synLogin", null).toString());
        // weixin is not handled, so the reply kind is notImplemented.
        assertEquals("notImplemented", DartCalls.call(CH, "weixin", null).kind);
    }
}
