/*
 * Stand-in for the APM SDK's ALog upload observer: asked to flush the log buffers before files are
 * collected.
 */
package com.bytedance.apm.alog;

public interface IALogActiveUploadObserver {
    void flushAlogDataToFile();
}
