/* Stand-in for the crash SDK's ALog hook: asked to write buffered log lines before logs are collected. */
package com.bytedance.crash.alog;

public interface IALogCrashObserver {
    void flushAlogDataToFile();
}
