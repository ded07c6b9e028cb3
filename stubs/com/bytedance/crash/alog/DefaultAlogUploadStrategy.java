/* Stand-in for the crash SDK's default ALog choice: files written since the process started. */
package com.bytedance.crash.alog;

import com.bytedance.crash.CrashType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultAlogUploadStrategy implements IAlogUploadStrategy {
    @Override
    public List<String> getUploadAlogFiles(String alogDir, CrashType type, long crashTime, long processStartTime) {
        List<String> out = new ArrayList<>();
        File[] files = alogDir == null ? null : new File(alogDir).listFiles();
        if (files != null) {
            for (File f : files) {
                // file times may be rounded down to the second
                if (f.isFile() && f.lastModified() >= processStartTime - 1000 && f.lastModified() <= crashTime + 1000) {
                    out.add(f.getAbsolutePath());
                }
            }
        }
        return out;
    }
}
