/*
 * Calls "flutter/bd_vessel" methods through DartCalls, with JSON arguments, against StubServer
 * routes and checks the replies. It covers Network requests and multipart uploads, a download that
 * reports progress to the Dart side, and host services, including the errors for methods the host
 * lacks or does not know. Replies carry Gson JsonObjects, and echo turns a response body sent as a
 * byte array back into JSON.
 */
package com.bytedance.flutter.vessel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.StubServer;

/** "flutter/bd_vessel" as the app sets it up (VesselInitTask, then the main Flutter page). */
@RunWith(RobolectricTestRunner.class)
public class VesselBridgeTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        DartCalls.appHost();
    }

    private static DartSide.Reply call(String method, String json) throws Exception {
        return DartCalls.call("flutter/bd_vessel", method, json);
    }

    /**
     * Joins kind, code and message, so one assertion checks all three and shows them on failure.
     */
    private static String error(DartSide.Reply r) {
        return r.kind + " " + r.errorCode + " " + r.errorMessage;
    }

    /**
     * The body arrives as a JSON array of byte values. Each value is narrowed with getAsByte, and
     * the bytes are read as UTF-8.
     */
    private static JSONObject echo(JsonObject reply) throws Exception {
        JsonArray body = reply.getAsJsonArray("body");
        byte[] bytes = new byte[body.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = body.get(i).getAsByte();
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void networkRequestReachesTheServerAndComesBackDecoded() throws Exception {
        // data is sent encoded, and the echo asserts that the server received the decoded body.
        JsonObject r = (JsonObject) call("Network.doRequest", "{\"url\":\"http://api.example/echo?status=201\","
                + "\"method\":\"post\",\"data\":\"aGk=\",\"header\":{\"X-A\":\"b\"}}").value;
        JSONObject echo = echo(r);
        assertEquals("201 POST b hi", r.get("status_code").getAsInt() + " " + echo.getString("method") + " "
                + echo.getJSONObject("headers").getString("x-a") + " " + echo.getString("body"));
        // a relative url goes to the base host; a failing status is reported, not thrown
        assertEquals("/rel", echo((JsonObject) call("Network.doRequest", "{\"url\":\"/rel\"}").value).getString("path"));
        // A 404 still comes back as a success reply, with status_code 404.
        assertEquals(404, ((JsonObject) call("Network.doRequest", "{\"url\":\"http://api.example/files/none\"}").value)
                .get("status_code").getAsInt());
        // A missing url is an error reply, with code 0 and the message "url is null".
        assertEquals("error 0 url is null", error(call("Network.doRequest", "{}")));

        // The binary part's data has a "base64:" prefix, and the echo reports its size as 3 bytes.
        org.json.JSONArray parts = echo((JsonObject) call("Network.postMultiPart", "{\"url\":\"http://api.example/up\",\"header\":{},"
                + "\"queryMap\":{\"q\":\"1\"},\"stringParts\":[{\"key\":\"k\",\"data\":\"v\"}],"
                + "\"binaryParts\":[{\"key\":\"b\",\"fileName\":\"f.bin\",\"mimeType\":\"image/png\",\"data\":\"base64:AQID\"}]}").value)
                .getJSONArray("parts");
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i);
            // String parts have a value and file parts fall back to filename/size, so each part
            // prints as name=value or name=file/size.
            got.append(p.getString("name")).append('=').append(p.optString("value", p.optString("filename") + "/" + p.getInt("size"))).append(' ');
        }
        // The check uses contains, so it holds whatever order the parts arrive in.
        assertTrue(got.toString(), got.toString().contains("k=v ") && got.toString().contains("b=f.bin/3 "));
    }

    @Test
    public void multiPartWithoutHeaderIsSent() throws Exception {
        // The arguments have no header key at all, and the call must still succeed.
        DartSide.Reply r = call("Network.postMultiPart", "{\"url\":\"http://api.example/up\",\"queryMap\":{},"
                + "\"stringParts\":[{\"key\":\"k\",\"data\":\"v\"}]}");
        assertEquals(error(r), "success", r.kind);
        JSONObject part = echo((JsonObject) r.value).getJSONArray("parts").getJSONObject(0);
        assertEquals("k=v", part.getString("name") + "=" + part.getString("value"));
    }

    @Test
    public void downloadReportsEachStepThenTheSavedFile() throws Exception {
        // SENT collects the messages sent to the Dart side. It is cleared so only this download's
        // messages are scanned.
        DartSide.SENT.clear();
        assertEquals("success", call("Network.doDownloadFile",
                "{\"url\":\"http://api.example/files/sample.txt\",\"filePath\":\"dl/sample.txt\"}").kind);
        // Polls for up to 60 s, idling the main looper so posted messages reach SENT, until a
        // download_complete message shows up.
        for (long end = System.currentTimeMillis() + 60000; !DartSide.SENT.toString().contains("download_complete")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        byte[] expected = Files.readAllBytes(StubServer.data("vessel/files/sample.txt").toPath());
        List<Long> done = new ArrayList<>();
        for (String sent : DartSide.SENT) {
            Matcher m = Pattern.compile("\"total_bytes_done\":(\\d+)").matcher(sent);
            if (sent.contains("download_progress_update") && m.find()) {
                // Each progress message's total_bytes_done must be strictly greater than the one
                // before.
                assertTrue(sent, done.isEmpty() || Long.parseLong(m.group(1)) > done.get(done.size() - 1));
                done.add(Long.parseLong(m.group(1)));
            }
        }
        // There must be more than one progress update, and the last must equal the file's full
        // length.
        assertTrue(done.toString(), done.size() > 1 && done.get(done.size() - 1) == expected.length);
        // The file_path found in the sent messages names the saved file, whose content must match
        // the served sample.txt.
        Matcher path = Pattern.compile("\"file_path\":\"([^\"]+)").matcher(DartSide.SENT.toString());
        assertTrue(DartSide.SENT.toString(), path.find());
        assertEquals(new String(expected, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(path.group(1)).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void hostServicesAnswerAndMissingOnesSaySo() throws Exception {
        // The reply's text joins its kind and value, so the connectivity value here is 1.
        assertEquals("success 1", call("Connectivity._checkConnectivity", null).toString());
        assertEquals("mallstone 1903", ((JsonObject) call("App.getAppInfo", null).value).get("appName").getAsString()
                + " " + ((JsonObject) call("App.getAppInfo", null).value).get("appId").getAsString());
        // Pay is a module the host does not implement, so the reply is an error with code 0 and
        // the host's message.
        assertEquals("error 0 宿主未实现该接口", error(call("Pay.pay", "{}")));
        // An unknown module and method give code -1000, unlike the 0 of an unimplemented one.
        assertEquals("error -1000 接口方法未找到", error(call("Nope.method", "{}")));
        // Settings.getSettings without a key is also an error with code 0.
        assertEquals("error 0 settings key is null", error(call("Settings.getSettings", "{}")));
    }
}
