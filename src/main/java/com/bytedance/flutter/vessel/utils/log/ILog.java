/*
 * Four-level logging contract taking a tag and message; the error level also accepts a Throwable.
 */
package com.bytedance.flutter.vessel.utils.log;

/**
 * Where VesselLog writes; VesselLog.setImpl swaps it.
 */
public interface ILog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable e);
}
