/* Stand-in for the crash SDK's choice of ALog files to attach to a crash. */
package com.bytedance.crash.alog;

import com.bytedance.crash.CrashType;

import java.util.List;

public interface IAlogUploadStrategy {
    List<String> getUploadAlogFiles(String alogDir, CrashType type, long crashTime, long processStartTime);
}
