/*
 * Checks the Dart-facing ALog channel end to end. ALog is started at verbose level in a temporary
 * folder and a Flutter host is set up. Each alog_* method is then called on the alog channel with
 * a JSON tag and message. After a flush, the joined log files must hold one line per call, written
 * as level letter, slash, tag, colon and message. A method the channel does not know must answer
 * notImplemented.
 */
package com.bytedance.android.alog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ss.android.agilelogger.ALog;
import com.ss.android.agilelogger.ALogConfig;

import io.flutter.plugin.common.DartCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlogPluginTest {

    @Test
    public void alogMethodsReachTheLogFile() throws Exception {
        File dir = Files.createTempDirectory("alog").toFile();
        // Level VERBOSE keeps even the lowest-level call among the lines the file must contain.
        ALog.init(new ALogConfig.Builder(RuntimeEnvironment.getApplication()).setLogDirPath(dir.getAbsolutePath())
                .setLevel(ALog.VERBOSE).build());
        DartCalls.host();
        // Each pair is a channel method and the level letter its line must carry; alog_fatal is
        // expected under E, the same letter as alog_error.
        String[][] calls = {{"alog_debug", "D"}, {"alog_info", "I"}, {"alog_warn", "W"}, {"alog_error", "E"},
                {"alog_fatal", "E"}, {"alog_verbose", "V"}};
        for (String[] c : calls) {
            assertEquals(c[0], "success",
                    DartCalls.call("alog", c[0], "{\"tag\":\"dart\",\"message\":\"from " + c[0] + "\"}").kind);
        }
        assertEquals("notImplemented", DartCalls.call("alog", "alog_trace", "{\"tag\":\"dart\",\"message\":\"x\"}").kind);
        // Buffered lines must reach disk before the files are read back.
        ALog.flush();
        StringBuilder all = new StringBuilder();
        for (File f : dir.listFiles()) {
            all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        for (String[] c : calls) {
            assertTrue(all.toString(), all.toString().contains(c[1] + "/dart: from " + c[0]));
        }
    }
}
