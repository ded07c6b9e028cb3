/*
 * Calls the "tt_network" plugin through DartCalls as Dart code would, with JSON arguments, against
 * StubServer routes under a plain Application. Most failures of the request itself come back
 * inside a success reply, as code -1 or a status_code, while a body that is not bytes gives an
 * error reply. The tests cover send, downloadFile with getFilePath, postMultiPart and
 * getCommonParams.
 */
package com.bytedance.flutter.plugin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkPluginTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        DartCalls.host();
    }

    /**
     * Fails the test unless the reply kind is success, using the reply's text as the message, then
     * returns the reply value as a map.
     */
    private static Map<?, ?> call(String method, String json) throws Exception {
        DartSide.Reply r = DartCalls.call("tt_network", method, json);
        assertEquals(r.toString(), "success", r.kind);
        return (Map<?, ?>) r.value;
    }

    @Test
    public void sendReturnsTheServersStatusAndBody() throws Exception {
        // The body is passed in the {"$bytes": ...} form. The echo route returns the method, the
        // headers with lower-cased names, and the body.
        Map<?, ?> r = call("send", "{\"method\":\"post\",\"url\":\"http://api.mall.example/echo?status=201\","
                + "\"headers\":{\"X-Trace\":\"t1\",\"Content-Type\":\"text/plain\"},\"body\":{\"$bytes\":\"hi\"}}");
        // The status parameter in the url sets the reply status, so 201 comes back as status_code.
        assertEquals(201, r.get("status_code"));
        JSONObject echo = new JSONObject(new String((byte[]) r.get("body"), StandardCharsets.UTF_8));
        assertEquals("POST t1 hi", echo.getString("method") + " " + echo.getJSONObject("headers").getString("x-trace")
                + " " + echo.getString("body"));
        // A request with no method is answered with code -1 inside a success reply.
        assertEquals(-1, call("send", "{\"url\":\"http://api.mall.example/echo\"}").get("code"));
        // A plain string body is not accepted, and that fails the whole call with an error reply.
        assertEquals("error", DartCalls.call("tt_network", "send", "{\"method\":\"PUT\",\"url\":\"http://api.mall.example/echo\",\"body\":\"not bytes\"}").kind);
        // Nothing listens on port 1 of localhost, so the connection failure also ends as code -1.
        assertEquals(-1, call("send", "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:1/x\"}").get("code"));
    }

    @Test
    public void downloadSavesTheFileWhereGetFilePathFindsIt() throws Exception {
        // The file is saved as fileName inside the "docs" path, and its bytes must match the
        // served notice.txt.
        Map<?, ?> r = call("downloadFile", "{\"url\":\"http://api.mall.example/files/notice.txt\",\"fileName\":\"n.txt\",\"path\":\"docs\"}");
        assertEquals(0, r.get("code"));
        byte[] expected = Files.readAllBytes(StubServer.data("network/files/notice.txt").toPath());
        assertEquals(new String(expected, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File((String) r.get("filePath")).toPath()), StandardCharsets.UTF_8));
        Map<?, ?> where = call("getFilePath", "{\"path\":\"docs\",\"fileName\":\"n.txt\"}");
        // getFilePath resolves the same path and name to the downloaded file and reports that it
        // exists.
        assertEquals(r.get("filePath") + " true", where.get("filePath") + " " + where.get("exists"));
        // A 404 download still replies success, with the status in the map.
        assertEquals(404, call("downloadFile", "{\"url\":\"http://api.mall.example/files/none\",\"fileName\":\"x\"}").get("status_code"));
        // Omitting path gives an errMsg inside a success reply.
        assertEquals("fileName or path can not be empty", call("getFilePath", "{\"fileName\":\"n.txt\"}").get("errMsg"));
    }

    @Test
    public void postMultiPartSendsEveryPart() throws Exception {
        // Sends a query parameter, one string part and a four-byte binary part; the upload route
        // echoes the query and each part in order.
        Map<?, ?> r = call("postMultiPart", "{\"url\":\"http://api.mall.example/upload\",\"queryMap\":{\"uid\":\"9\"},"
                + "\"stringParts\":[{\"key\":\"note\",\"data\":\"hello\"}],"
                + "\"binaryParts\":[{\"key\":\"img\",\"fileName\":\"a.bin\",\"mimeType\":\"image/png\",\"data\":[1,2,3,4]}]}");
        JSONObject out = new JSONObject(new String((byte[]) r.get("body"), StandardCharsets.UTF_8));
        assertEquals("uid=9", out.getString("query"));
        assertEquals("hello", out.getJSONArray("parts").getJSONObject(0).getString("value"));
        assertEquals("a.bin 4", out.getJSONArray("parts").getJSONObject(1).getString("filename") + " "
                + out.getJSONArray("parts").getJSONObject(1).getInt("size"));
        // A request with no parts gives code -1.
        assertEquals(-1, call("postMultiPart", "{\"url\":\"http://api.mall.example/upload\"}").get("code"));

        // getCommonParams takes no arguments, so null is passed in place of JSON.
        Map<?, ?> common = (Map<?, ?>) call("getCommonParams", null).get("params");
        assertTrue(common.toString(), "android".equals(common.get("os")) && common.get("os_api") != null);
    }
}
