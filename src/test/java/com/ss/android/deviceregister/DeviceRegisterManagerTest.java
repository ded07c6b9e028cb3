/*
 * Registers a device through DeviceRegisterManager against StubServer and checks that the ids it
 * hands back come from the server's reply. App supplies the fixed identity the register request
 * carries; the test finds its request by aid 4242 and recomputes the expected device id from that
 * header. A second test checks that Cdid and the NewUserModeUtil mark persist across reads.
 */
package com.ss.android.deviceregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import com.ss.android.deviceregister.newusermode.NewUserModeUtil;
import com.ss.android.deviceregister.utils.Cdid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRegisterManagerTest {

    /**
     * Constant app identity; aid 4242 lets the test pick this app's register request out of all
     * the requests the server recorded.
     */
    static final class App implements DeviceRegisterContext {
        final Context context;

        App(Context context) {
            this.context = context;
        }

        @Override public Context getContext() { return context; }
        @Override public int getAid() { return 4242; }
        @Override public String getAppName() { return "mallstone"; }
        @Override public String getChannel() { return "test"; }
        @Override public String getVersion() { return "1.3.3"; }
        @Override public int getVersionCode() { return 133; }
        @Override public int getUpdateVersionCode() { return 13300; }
        @Override public int getManifestVersionCode() { return 133; }
        @Override public String getManifestVersion() { return "1.3.3"; }
        @Override public String getTweakedChannel() { return "test"; }
    }

    @Test
    public void registersWithTheServerAndGivesItsIdsBack() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Before init the device id is an empty string, not null.
        assertEquals("", DeviceRegisterManager.getDeviceId()); // nothing before init
        // The identity is set before init, so the register request carries aid 4242 and channel
        // "test", as checked below.
        DeviceRegisterManager.setAppContext(new App(app));
        DeviceRegisterManager.init(app);
        // Polls up to 2400 times, 25 ms apart, until an install id arrives.
        for (int i = 0; i < 2400 && DeviceRegisterManager.getInstallId().isEmpty(); i++) { // 60 s at least
            Thread.sleep(25);
        }
        JSONObject header = null;
        // Keeps the last recorded request with aid 4242; if none matches, header stays null and
        // the next line throws.
        for (AnalyticsRoutes.Received r : AnalyticsRoutes.received("/service/2/device_register/")) {
            JSONObject h = r.json().getJSONObject("header");
            if (h.optInt("aid") == 4242) {
                header = h;
            }
        }
        assertEquals("test", header.getString("channel"));
        // Expected id is AnalyticsRoutes.idOf of "4242|openudid|clientudid" built from that
        // header.
        assertEquals(String.valueOf(AnalyticsRoutes.idOf("4242|" + header.getString("openudid") + "|"
                + header.getString("clientudid"))), DeviceRegisterManager.getDeviceId());
        assertEquals(header.getString("openudid"), DeviceRegisterManager.getOpenUdId());
        Map<String, String> ssids = new HashMap<>();
        DeviceRegisterManager.getSSIDs(ssids);
        // getSSIDs fills the map, and its install_id matches the getter.
        assertEquals(DeviceRegisterManager.getInstallId(), ssids.get("install_id"));
        assertEquals(DeviceRegisterManager.getDeviceId(), DeviceRegisterManager.getDeviceIdWithBackup());
        // Repeated calls return the same request id.
        assertEquals(DeviceRegisterManager.getRequestId(), DeviceRegisterManager.getRequestId());

        // cleared ids register again and come back
        String did = DeviceRegisterManager.getDeviceId();
        // Clears the stored ids and asks for registration again; the server derives the id from
        // aid, openudid and clientudid, so a fresh registration should give the old id back.
        DeviceRegisterManager.clearValue(app, "device_id");
        DeviceRegisterManager.clearDidAndIid(app, "test");
        DeviceRegisterManager.updateDeviceInfo();
        for (int i = 0; i < 2400 && !did.equals(DeviceRegisterManager.getDeviceId()); i++) {
            Thread.sleep(25);
        }
        assertEquals(did, DeviceRegisterManager.getDeviceId());
    }

    @Test
    public void newUserMarkAndCdidPersist() {
        Application app = RuntimeEnvironment.getApplication();
        // A 36-character id that a second call returns unchanged, stored under "cdid" in
        // preferences named after the class.
        String cdid = Cdid.get(app);
        assertEquals(36, cdid.length());
        assertEquals(cdid, Cdid.get(app));
        assertEquals(cdid, app.getSharedPreferences("com.ss.android.deviceregister.utils.Cdid", 0).getString("cdid", null));

        // The mark is kept on the clipboard, but its text does not contain the plain value.
        NewUserModeUtil.setData(app, "on");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertFalse(clip.contains("on")); // kept obfuscated
        assertEquals("on", NewUserModeUtil.getData(app));
        // Replacing the clipboard text removes the mark, so getData returns an empty string and
        // not null.
        cm.setPrimaryClip(android.content.ClipData.newPlainText("", "something else"));
        assertEquals("", NewUserModeUtil.getData(app)); // no mark, no account
        assertNotEquals(null, NewUserModeUtil.getData(app));
        assertTrue(DeviceRegisterManager.getRequestId().length() > 0);
    }
}
