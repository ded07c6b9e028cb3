/*
 * Checks that lines written through ByteLog after ALogServiceImpl.init land in the files that
 * getALogFiles returns for a window around the writes. The test reads those files back as UTF-8
 * and looks for the formatted lines. It also checks what the lookup gives for ranges that hold no
 * writes.
 */
package com.bytedance.mpaas.alog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.mpaas.log.ByteLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ALogServiceImplTest {

    @Test
    public void byteLogLinesLandInTheALogFilesOfTheirTimeRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The window starts 2000 ms before init and ends 2000 ms after the writes, so it brackets
        // every line with that margin on each side.
        long begin = System.currentTimeMillis() - 2000;
        ALogServiceImpl.getInstance().init(app);
        ByteLog.i("ShopTag", "opened", 42);
        ByteLog.e("ShopTag", "failed", new IllegalStateException("boom"));

        List<String> files = ALogServiceImpl.getInstance().getALogFiles(begin, System.currentTimeMillis() + 2000);
        StringBuilder all = new StringBuilder();
        for (String f : files) {
            // Each returned path lies under the service's log directory.
            assertTrue(f.startsWith(ALogServiceImpl.getInstance().getAlogDir()));
            all.append(new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8));
        }
        // The info line is expected in "I/tag: message args" form, and the error line to carry the
        // exception's class and message.
        assertTrue(all.toString(), all.toString().contains("I/ShopTag: opened 42"));
        assertTrue(all.toString().contains("java.lang.IllegalStateException: boom"));
        // an empty or reversed range finds nothing
        assertNull(ALogServiceImpl.getInstance().getALogFiles(10, 10));
        // A non-empty range at the very start of the epoch gives an empty list, whereas equal
        // bounds give null.
        assertEquals(0, ALogServiceImpl.getInstance().getALogFiles(0, 1).size());
    }
}
